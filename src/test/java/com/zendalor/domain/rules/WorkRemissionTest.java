/*
 * Tests the arithmetic that shortens a jail term after prison work. shortenedEnd(now, start, end,
 * proportion, alreadyGranted, capShare) removes a proportion of the time still to serve. Total
 * remission is limited to capShare of the original term, taken as the current length plus what was
 * already granted. granted, capReached and capFor expose the pieces, and shares outside their
 * ranges are refused.
 */
package com.zendalor.domain.rules;

import static java.time.Duration.ZERO;
import static java.time.Duration.ofMinutes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class WorkRemissionTest {

    /**
     * A fixed origin, so every instant in these tests is a whole number of minutes from it.
     */
    private static final Instant START = Instant.parse("2024-01-01T00:00:00Z");

    private static Instant minute(long minutes) {
        return START.plus(ofMinutes(minutes));
    }

    @Test
    void aTaskTakesItsShareOfWhatRemainsNotOfTheWholeTerm() {
        // 100 minutes, 60 served: a quarter of the 40 left is 10.
        assertEquals(minute(90), WorkRemission.shortenedEnd(minute(60), START, minute(100), 0.25, ZERO, 0.5));
        // granted is the old end minus the new end: 100 − 90 = 10 minutes.
        assertEquals(ofMinutes(10), WorkRemission.granted(minute(100), minute(90)));
    }

    @Test
    void theCapIsAShareOfTheOriginalTermAndIsNeverPassed() {
        // 80 minutes now plus 20 already granted is an original 100; a 0.25 cap leaves 5 of the 35 wanted.
        assertEquals(minute(75), WorkRemission.shortenedEnd(minute(10), START, minute(80), 0.5, ofMinutes(20), 0.25));
        // With 20 of a 25-minute cap granted the cap is not yet reached. Once 25 are granted it
        // is, and shortenedEnd then returns the end unchanged.
        assertFalse(WorkRemission.capReached(START, minute(80), ofMinutes(20), 0.25));
        assertTrue(WorkRemission.capReached(START, minute(75), ofMinutes(25), 0.25));
        assertEquals(minute(75), WorkRemission.shortenedEnd(minute(10), START, minute(75), 0.5, ofMinutes(25), 0.25));
        // A cap share of 0 counts as reached before anything is granted.
        assertTrue(WorkRemission.capReached(START, minute(100), ZERO, 0.0));
    }

    @Test
    void theEndNeverMovesBeforeNowNorLater() {
        // With proportion 1 and cap 1, all 40 remaining minutes go, and the end lands exactly on
        // now.
        assertEquals(minute(60), WorkRemission.shortenedEnd(minute(60), START, minute(100), 1.0, ZERO, 1.0));
        // When now is already past the end nothing remains, so the end stays at 100 rather than
        // moving to 120.
        assertEquals(minute(100), WorkRemission.shortenedEnd(minute(120), START, minute(100), 0.5, ZERO, 1.0));
        // An end later than the old one gives ZERO, not a negative duration.
        assertEquals(ZERO, WorkRemission.granted(minute(90), minute(100)));
    }

    @Test
    void sharesOutsideTheirRangesAreRefused() {
        // The proportion must lie above 0 and at most 1. Zero, 1.5 and NaN are each refused.
        for (double proportion : new double[] {0.0, 1.5, Double.NaN}) {
            assertThrows(IllegalArgumentException.class,
                    () -> WorkRemission.shortenedEnd(START, START, minute(100), proportion, ZERO, 0.5));
        }
        // The cap share must not be negative or above 1; 0 and 1 are accepted in the tests above.
        assertThrows(IllegalArgumentException.class,
                () -> WorkRemission.shortenedEnd(START, START, minute(100), 0.5, ZERO, -0.1));
        assertThrows(IllegalArgumentException.class, () -> WorkRemission.capFor(START, minute(100), ZERO, 1.1));
    }
}
