package com.zendalor.command.argument;

import java.util.Objects;
import java.util.Optional;

/**
 * The outcome of a typed argument: a usable {@code value} or {@code empty} for a
 * failed parse, carrying the original {@code raw} token either way.
 *
 * <p>Because the token is preserved, a command can report <em>what</em> it could
 * not read rather than only that the input was invalid.
 *
 * @param value the parsed value, absent when the token could not be read
 * @param raw   the token exactly as typed
 */
public record Parsed<T>(Optional<T> value, String raw) {

    /** Validates both components. */
    public Parsed {
        // Absence is expressed as Optional.empty, so value itself must never be null.
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(raw, "raw");
    }

    /** A successful parse, preserving {@code raw} for echo-back. */
    public static <T> Parsed<T> of(final T value, final String raw) {
        return new Parsed<>(Optional.of(value), raw);
    }

    /** A failed parse; {@code raw} survives so a message can name what was wrong. */
    public static <T> Parsed<T> invalid(final String raw) {
        return new Parsed<>(Optional.<T>empty(), raw);
    }

    /** Whether the token parsed successfully. */
    public boolean isPresent() {
        return value.isPresent();
    }

    /** The value as text, or a diagnostic marker naming the unparsed token. */
    @Override
    public String toString() {
        // An invalid parse of "12x" prints as <invalid:12x>; a valid one prints only the value,
        // without its raw text.
        return value.map(Object::toString).orElse("<invalid:" + raw + ">");
    }
}
