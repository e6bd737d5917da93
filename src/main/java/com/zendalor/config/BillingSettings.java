package com.zendalor.config;

import java.time.Duration;
import java.util.Objects;

/**
 * The plumbing of the lawyer's daily fee: how much online time counts as a day, how often the
 * sweep runs, and the ceiling on what any one day may cost.
 *
 * @param enabled       whether the fee is charged at all
 * @param dayLength     how much online time makes a day
 * @param sweepInterval how often the plugin walks the licensed to charge them
 * @param maxDailyFee   the most any one day may cost
 */
public record BillingSettings(
        boolean enabled,
        Duration dayLength,
        Duration sweepInterval,
        double maxDailyFee
) {

    public static final BillingSettings DEFAULTS = new BillingSettings(
            true,
            Duration.ofMinutes(20),
            Duration.ofMinutes(1),
            5000.0d
    );

    /**
     * Nulls are rejected first so that the sign checks below can call methods on both durations.
     */
    public BillingSettings {
        Objects.requireNonNull(dayLength, "dayLength");
        Objects.requireNonNull(sweepInterval, "sweepInterval");
        // Both durations must be strictly positive; zero and negative values throw rather than
        // falling back.
        if (dayLength.isNegative() || dayLength.isZero()) {
            throw new IllegalArgumentException("a day must have a length");
        }
        if (sweepInterval.isNegative() || sweepInterval.isZero()) {
            throw new IllegalArgumentException("a sweep must have an interval");
        }
        // NaN slips past "< 0", hence the explicit isFinite check, which also rejects infinity.
        if (maxDailyFee < 0.0d || !Double.isFinite(maxDailyFee)) {
            throw new IllegalArgumentException("the daily fee ceiling must be finite and non-negative");
        }
    }
}
