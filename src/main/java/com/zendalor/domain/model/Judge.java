package com.zendalor.domain.model;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A player's standing as a presiding officer: application, appointment, and removal from the
 * bench, with its order on file.
 *
 * <p>Like {@link Lawyer}, an application is a judge with no appointment.
 *
 * @see BenchRemoval the order that took the title away
 * @see JudgeStatus
 */
public record Judge(
        UUID playerId,
        JudgeStatus status,
        @Nullable Instant appointedAt,
        @Nullable BenchRemoval removal) {

    public Judge {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(status, "status");
    }

    /** An unassessed application. */
    public static Judge application(final UUID playerId) {
        // Starts with no appointment time and no removal order, so canPreside is false.
        return new Judge(playerId, JudgeStatus.PENDING, null, null);
    }

    /** Whether this judge currently sits. */
    public boolean canPreside() {
        return status.canPreside();
    }

    /** The order that took office away, empty while there is none. */
    public Optional<BenchRemoval> removedFor() {
        return Optional.ofNullable(removal);
    }

    /** When the judge was appointed, empty while not yet appointed. */
    public Optional<Instant> appointment() {
        return Optional.ofNullable(appointedAt);
    }

    /**
     * The application approved; any earlier removal order is cleared.
     */
    public Judge appointed(final Instant when) {
        // Clearing the removal order lets a removed judge be appointed again; appointedAt takes
        // the new time.
        return new Judge(playerId, JudgeStatus.ACTIVE, when, null);
    }

    /**
     * Struck from the bench; the appointment time is kept.
     */
    public Judge removed(final BenchRemoval order) {
        // The REMOVED status makes canPreside false. appointedAt is kept, so the record still
        // shows when they were seated.
        return new Judge(playerId, JudgeStatus.REMOVED, appointedAt, order);
    }
}
