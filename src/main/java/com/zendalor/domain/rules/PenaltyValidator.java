package com.zendalor.domain.rules;

import com.zendalor.domain.model.Penalty;

import java.time.Duration;
import java.util.Objects;

/**
 * Checks a proposed {@link Penalty} against the configured bounds. Pure: the limits are passed
 * in, so the rule is testable without a server.
 */
public final class PenaltyValidator {

    /**
     * @param proposed the penalty proposed
     * @param minFine  the configured minimum fine
     * @param maxFine  the configured maximum fine
     * @param minJail  the configured minimum jail time
     * @param maxJail  the configured maximum jail time
     * @return the penalty when within bounds, otherwise the first violation
     */
    public static Result<Penalty, PenaltyViolation> validate(
        final Penalty proposed,
        final double minFine,
        final double maxFine,
        final Duration minJail,
        final Duration maxJail
    ) {
        Objects.requireNonNull(proposed, "proposed");
        Objects.requireNonNull(minJail, "minJail");
        Objects.requireNonNull(maxJail, "maxJail");

        // Checks run fine before jail and low before high, and only the first violation comes
        // back. The bounds are inclusive, so a fine equal to minFine or maxFine passes.
        if (proposed.fine() < minFine) {
            return Result.err(PenaltyViolation.FINE_TOO_LOW);
        }
        if (proposed.fine() > maxFine) {
            return Result.err(PenaltyViolation.FINE_TOO_HIGH);
        }
        // Durations are compared with compareTo, also inclusive at both ends.
        if (proposed.jailTime().compareTo(minJail) < 0) {
            return Result.err(PenaltyViolation.JAIL_TOO_SHORT);
        }
        if (proposed.jailTime().compareTo(maxJail) > 0) {
            return Result.err(PenaltyViolation.JAIL_TOO_LONG);
        }
        return Result.ok(proposed);
    }
}
