package com.zendalor.domain.rules;

import java.time.Duration;
import java.util.Objects;

/**
 * The judicial-discipline rules: how long a suspension runs, and how many votes carry one.
 */
public final class DisciplinePolicy {

    /**
     * The length of a suspension for a fault that carries a jail term: the term scaled by the
     * multiplier, capped.
     *
     * @param term       the fault's assessed term
     * @param multiplier how many times the term a suspension stands for
     * @param cap        the longest any suspension may run however grave the fault
     * @return the suspension's length, never longer than {@code cap}
     * @throws IllegalArgumentException when the multiplier is not finite and positive, or when
     *         the term is negative
     */
    public static Duration suspensionFor(final Duration term, final double multiplier, final Duration cap) {
        Objects.requireNonNull(term, "term");
        Objects.requireNonNull(cap, "cap");
        if (multiplier <= 0.0D || !Double.isFinite(multiplier)) {
            throw new IllegalArgumentException("multiplier must be finite and positive, was " + multiplier);
        }
        if (term.isNegative()) {
            throw new IllegalArgumentException("a term cannot be negative, was " + term);
        }

        // This works in whole seconds and drops any fraction of a second. A 2-hour term at 1.5
        // gives 10800 s.
        final double scaled = term.toSeconds() * multiplier;
        // The cap is compared before rounding and returned unchanged. With a 2-hour cap, the 10800
        // s above yields exactly 2 hours.
        return scaled >= cap.toSeconds() ? cap : Duration.ofSeconds(Math.round(scaled));
    }

    /**
     * The number of votes needed: half the electorate, rounded up.
     *
     * @param electorate the tribunal's size
     * @return the votes needed
     * @throws IllegalArgumentException when there is no one to vote
     */
    public static int votesNeeded(final int electorate) {
        if (electorate < 1) {
            throw new IllegalArgumentException("an electorate of " + electorate + " could never carry a vote");
        }
        // Rounds up: 5 voters need 3 and 4 voters need 2, so on an even electorate exactly half
        // carries.
        return (electorate + 1) / 2;
    }
}
