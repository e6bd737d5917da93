package com.zendalor.domain.model;

import java.time.Duration;
import java.util.Objects;

/**
 * A snapshot count of how many votes an appeal currently has, and how many make a
 * quorum.
 *
 * @param votes     votes currently cast for a re-hearing
 * @param needed    votes required for the appeal to carry
 * @param remaining how long voting stays open
 */
public record AppealTally(int votes, int needed, Duration remaining) {

    /**
     * Remaining is not range-checked, and votes may exceed needed.
     */
    public AppealTally {
        Objects.requireNonNull(remaining, "remaining");
        if (votes < 0) {
            throw new IllegalArgumentException("votes cannot be negative, was " + votes);
        }
        // Needed is at least 1, so carried() is false with no votes; with needed 3, a third vote
        // carries.
        if (needed < 1) {
            throw new IllegalArgumentException("an appeal always needs at least one vote, was " + needed);
        }
    }

    /** Whether enough votes have been cast to have the case heard again. */
    public boolean carried() {
        return votes >= needed;
    }
}
