package com.zendalor.domain.model;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * An order withdrawing a lawyer's licence for a fixed term.
 *
 * <p>Like {@link JailSentence}, a suspension has a start, an end and a {@linkplain #liftedAt lift}.
 * Expiry is judged by comparing the stored end against the clock.
 */
public record LawyerSuspension(
        long id,
        UUID lawyerId,
        @Nullable CaseId caseId,
        Instant startedAt,
        Instant endsAt,
        @Nullable Instant liftedAt,
        @Nullable SuspensionLift liftedReason) {

    public LawyerSuspension {
        Objects.requireNonNull(lawyerId, "lawyerId");
        Objects.requireNonNull(startedAt, "startedAt");
        Objects.requireNonNull(endsAt, "endsAt");
        // Equal start and end is allowed, giving a suspension that has already expired when it
        // starts.
        if (endsAt.isBefore(startedAt)) {
            throw new IllegalArgumentException("a suspension cannot end before it starts");
        }
    }

    /** True while the suspension has not been lifted. */
    public boolean isActive() {
        // Only a lift ends it, so an expired but unlifted suspension is still active.
        return liftedAt == null;
    }

    /**
     * True once the suspension's term is up, whether or not {@link #isActive()} yet says so.
     */
    public boolean hasExpired(final Instant now) {
        Objects.requireNonNull(now, "now");
        // Expired from the instant endsAt is reached.
        return !now.isBefore(endsAt);
    }

    /** The time left of the suspension, clamped to zero once expired. */
    public Duration remaining(final Instant now) {
        Objects.requireNonNull(now, "now");
        // For example, five minutes before endsAt gives 5m. Any time after it gives zero instead
        // of a negative duration.
        final var left = Duration.between(now, endsAt);
        return left.isNegative() ? Duration.ZERO : left;
    }

    /** The case the suspension relates to, empty when there is none. */
    public Optional<CaseId> relatedCase() {
        return Optional.ofNullable(caseId);
    }

    /** Why the suspension was lifted, empty while it has not been. */
    public Optional<SuspensionLift> lifted() {
        return Optional.ofNullable(liftedReason);
    }
}
