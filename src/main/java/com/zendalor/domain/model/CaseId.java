package com.zendalor.domain.model;

import java.util.Optional;

/**
 * Durable identity of a case.
 *
 * <p>Rendered as {@code C-000001} for players.
 *
 * @param value positive number
 */
public record CaseId(long value) {

    private static final String PREFIX = "C-";

    public CaseId {
        if (value <= 0) {
            throw new IllegalArgumentException("case id must be positive, was " + value);
        }
    }

    /** Renders as {@code C-000001}. */
    public String display() {
        // Pads to at least six digits; larger ids simply get longer, so 1234567 renders as
        // C-1234567.
        return PREFIX + String.format("%06d", value);
    }

    /**
     * Parses the form produced by {@link #display()}, tolerating a bare number.
     *
     * @param text {@code C-000001}, {@code c-1}, or {@code 1}
     * @return the id, or empty when the text is not a positive number
     */
    public static Optional<CaseId> parse(final String text) {
        final String trimmed = text.strip();
        // The prefix matches case-insensitively, so "c-12" works. The remainder is not stripped
        // again, so "C- 12" yields empty.
        final String digits = trimmed.regionMatches(true, 0, PREFIX, 0, PREFIX.length())
                ? trimmed.substring(PREFIX.length())
                : trimmed;
        try {
            final long parsed = Long.parseLong(digits);
            // Zero and negative numbers give empty rather than letting the constructor throw.
            // Out-of-range digits also give empty.
            return parsed > 0 ? Optional.of(new CaseId(parsed)) : Optional.empty();
        } catch (final NumberFormatException notANumber) {
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return display();
    }
}
