/*
 * Checks PenaltyValidator.validate, which returns the penalty when both fine and jail term lie
 * within the given bounds, or else the first PenaltyViolation found. check fixes the bounds: a
 * fine from 100 to 5000 and a jail term from 5 minutes to 2 hours.
 */
package com.zendalor.domain.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.domain.model.Penalty;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** The bounds a sentence is held to: inclusive at both ends, fine checked before jail, low before high. */
class PenaltyValidatorTest {

    private static final Duration MIN_JAIL = Duration.ofMinutes(5);
    private static final Duration MAX_JAIL = Duration.ofHours(2);

    private static Result<Penalty, PenaltyViolation> check(double fine, Duration jail) {
        return PenaltyValidator.validate(new Penalty(fine, jail), 100.0, 5000.0, MIN_JAIL, MAX_JAIL);
    }

    @Test
    void theBoundsThemselvesAreAllowed() {
        assertTrue(check(100.0, MIN_JAIL).isOk());
        assertTrue(check(5000.0, MAX_JAIL).isOk());
        // The accepted penalty comes back equal to the one passed in.
        assertEquals(new Penalty(5000.0, MAX_JAIL), check(5000.0, MAX_JAIL).success().orElseThrow());
    }

    @Test
    void eachBoundRejectsJustBeyondIt() {
        // Each check steps just past one bound while the other value stays valid, so the violation
        // names that bound.
        assertEquals(PenaltyViolation.FINE_TOO_LOW, check(99.99, MIN_JAIL).failure().orElseThrow());
        assertEquals(PenaltyViolation.FINE_TOO_HIGH, check(5000.01, MIN_JAIL).failure().orElseThrow());
        assertEquals(PenaltyViolation.JAIL_TOO_SHORT,
                check(100.0, MIN_JAIL.minusSeconds(1)).failure().orElseThrow());
        assertEquals(PenaltyViolation.JAIL_TOO_LONG,
                check(100.0, MAX_JAIL.plusSeconds(1)).failure().orElseThrow());
    }

    @Test
    void theFineIsJudgedBeforeTheJailTerm() {
        // Both values are out of range here, yet the fine's violation is the one reported.
        assertEquals(PenaltyViolation.FINE_TOO_LOW, check(0.0, Duration.ZERO).failure().orElseThrow());
        assertEquals(PenaltyViolation.FINE_TOO_HIGH, check(9000.0, Duration.ofDays(1)).failure().orElseThrow());
    }
}
