/*
 * Checks DisciplinePolicy's two calculations. suspensionFor scales a term by a multiplier and caps
 * the result. votesNeeded gives the votes an appeal needs from an electorate of a given size.
 */
package com.zendalor.domain.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class DisciplinePolicyTest {

    private static final Duration CAP = Duration.ofDays(30);

    @Test
    void aSuspensionIsTheTermScaledAndCapped() {
        // 2 hours × 1.5 gives 3 hours.
        assertEquals(Duration.ofHours(3), DisciplinePolicy.suspensionFor(Duration.ofHours(2), 1.5, CAP));
        // 90.9 seconds × 0.5 is 45.45 seconds, returned as 45, so the fraction of a second is
        // dropped.
        assertEquals(Duration.ofSeconds(45), DisciplinePolicy.suspensionFor(Duration.ofMillis(90_900), 0.5, CAP));
        // 20 days doubled is 40, cut back to the 30-day cap. 15 days doubled lands exactly on the
        // cap.
        assertEquals(CAP, DisciplinePolicy.suspensionFor(Duration.ofDays(20), 2.0, CAP));
        assertEquals(CAP, DisciplinePolicy.suspensionFor(Duration.ofDays(15), 2.0, CAP));
        // A term of nothing suspends for nothing, which the service reads as "issue no suspension".
        assertEquals(Duration.ZERO, DisciplinePolicy.suspensionFor(Duration.ZERO, 2.0, CAP));
    }

    @Test
    void aNegativeTermOrAnUnusableMultiplierIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> DisciplinePolicy.suspensionFor(Duration.ofSeconds(-1), 2.0, CAP));
        // The multiplier must be finite and above zero.
        for (double multiplier : new double[] {0.0, -1.0, Double.NaN, Double.POSITIVE_INFINITY}) {
            assertThrows(IllegalArgumentException.class,
                    () -> DisciplinePolicy.suspensionFor(Duration.ofHours(1), multiplier, CAP));
        }
    }

    @Test
    void anAppealNeedsHalfTheElectorateRoundedUp() {
        // Half rounded up: 1 → 1, 2 → 1, 4 → 2, 5 → 3. An electorate of zero is refused.
        assertEquals(1, DisciplinePolicy.votesNeeded(1));
        assertEquals(1, DisciplinePolicy.votesNeeded(2));
        assertEquals(2, DisciplinePolicy.votesNeeded(4));
        assertEquals(3, DisciplinePolicy.votesNeeded(5));
        assertThrows(IllegalArgumentException.class, () -> DisciplinePolicy.votesNeeded(0));
    }
}
