package com.zendalor.config;

import java.time.Duration;
import java.util.Objects;

/**
 * The limitation of actions: how long a case may lie untouched before the state
 * drops it, and how often the plugin looks.
 *
 */
public record LimitationSettings(
        boolean enabled,
        Duration staleAfter,
        Duration sweepInterval) {

    public static final LimitationSettings DEFAULTS = new LimitationSettings(
            true, Duration.ofDays(14), Duration.ofHours(6));

    public LimitationSettings {
        Objects.requireNonNull(staleAfter, "staleAfter");
        Objects.requireNonNull(sweepInterval, "sweepInterval");
        if (staleAfter.isNegative() || staleAfter.isZero()) {
            throw new IllegalArgumentException("staleAfter must be positive, was " + staleAfter);
        }
        if (sweepInterval.isNegative() || sweepInterval.isZero()) {
            throw new IllegalArgumentException(
                    "sweepInterval must be positive, was " + sweepInterval);
        }
    }

    /**
     * Whether the time since a case last moved is long enough idle to dismiss
     * it.
     *
     */
    public boolean isStale(Duration idleFor) {
        Objects.requireNonNull(idleFor, "idleFor");
        // A disabled limitation never dismisses anything; otherwise an idle time exactly equal to
        // staleAfter already counts, so with the default a case idle fourteen days is dropped.
        return enabled && idleFor.compareTo(staleAfter) >= 0;
    }
}
