/*
 * Pins the Durations grammar: tokens are summed, case and spaces are tolerated, and any malformed,
 * fractional, negative, unknown-unit or overflowing input gives an empty Optional.
 */
package com.zendalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class DurationsTest {

    @Test
    void tokensAreSummedAndSpacesAllowedAfterCountsAndUnits() {
        // 2d12h is 48 + 12 = 60 hours, or 216,000 seconds.
        assertEquals(Optional.of(Duration.ofSeconds(216_000)), Durations.parse("2d12h"));
        assertEquals(Optional.of(Duration.ofMinutes(750)), Durations.parse("12h 30m"));
        assertEquals(Optional.of(Duration.ofDays(3)), Durations.parse(" 3 D"));
        assertEquals(Optional.of(Duration.ofDays(14)), Durations.parse("2w"));
    }

    @Test
    void anythingOutsideTheGrammarIsEmpty() {
        for (String bad : new String[] {"", "90", "3h x", "2dx3h", "-1h", "1.5h", "5y", "99999999999999999999s",
                "9223372036854775807w"}) {
            assertEquals(Optional.empty(), Durations.parse(bad), bad);
        }
    }

    @Test
    void renderingParsesBack() {
        Duration mixed = Duration.ofSeconds(90_061);
        // 90,061 seconds is one day, one hour, one minute and one second, so several units must
        // round-trip together.
        assertEquals(Optional.of(mixed), Durations.parse(Durations.formatToken(mixed)));
        assertEquals(Optional.of(Duration.ofDays(14)), Durations.parse(Durations.formatToken(Duration.ofDays(14))));
    }
}
