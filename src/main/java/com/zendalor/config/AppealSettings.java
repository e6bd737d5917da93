package com.zendalor.config;

import java.time.Duration;
import java.util.Objects;

/**
 * What convicted players may do about verdicts.
 *
 * @param window how long after a verdict appealing is still possible
 * @param fee    what an appeal costs; a flat amount, or a percentage of the fine being appealed
 * @param feeIsPercentage whether {@code fee} is a percentage rather than a flat amount
 */
public record AppealSettings(Duration window, double fee, boolean feeIsPercentage) {

    public static final AppealSettings DEFAULTS = new AppealSettings(Duration.ofDays(7), 250.0d, false);

    public AppealSettings {
        Objects.requireNonNull(window, "window");
        // A zero window is accepted; isOpen then holds only for an elapsed time of exactly zero.
        if (window.isNegative()) {
            throw new IllegalArgumentException("appeal window cannot be negative, was " + window);
        }
        if (fee < 0.0d) {
            throw new IllegalArgumentException("appeal fee cannot be negative, was " + fee);
        }
    }

    /** What filing an appeal against a fine of {@code fineAmount} costs. */
    public double feeFor(final double fineAmount) {
        if (!feeIsPercentage) {
            return fee;
        }
        // A fee of 10 on a fine of 1,000 costs 100. A negative fine counts as zero, so the result
        // is never negative.
        return Math.max(0.0d, fineAmount) * fee / 100.0d;
    }

    /** Whether an appeal may still be filed {@code elapsed} after the verdict. */
    public boolean isOpen(final Duration elapsed) {
        Objects.requireNonNull(elapsed, "elapsed");
        // The end of the window is inclusive: an appeal filed exactly at the window's end is still
        // open.
        return elapsed.compareTo(window) <= 0;
    }
}
