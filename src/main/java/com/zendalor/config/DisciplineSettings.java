/*
 * Holds the complaint-process tuning as an immutable record whose compact constructor rejects null
 * durations, a non-finite or non-positive multiplier, and any zero or negative duration, so every
 * instance passes the same checks, DEFAULTS included. closesAfter adds the configured appeal
 * window to an opening instant to give the moment the appeal closes.
 */
package com.zendalor.config;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * The complaint process: how punitive the bench may be, the longest a ruling
 * may ever hold, and how long an appeal stays open.
 *
 */
public record DisciplineSettings(
        boolean enabled,
        double suspensionMultiplier,
        Duration maxSuspension,
        Duration appealWindow,
        Duration sweepInterval) {

    /**
     * Built through the checking constructor: a doubling multiplier, a thirty-day cap, a 48-hour
     * appeal window and an hourly sweep.
     */
    public static final DisciplineSettings DEFAULTS = new DisciplineSettings(
            true, 2.0, Duration.ofDays(30), Duration.ofHours(48), Duration.ofHours(1));

    public DisciplineSettings {
        Objects.requireNonNull(maxSuspension, "maxSuspension");
        Objects.requireNonNull(appealWindow, "appealWindow");
        Objects.requireNonNull(sweepInterval, "sweepInterval");
        // NaN fails both comparisons except isFinite, so the negated check rejects NaN and
        // infinities as well as zero and negatives.
        if (suspensionMultiplier <= 0.0 || !Double.isFinite(suspensionMultiplier)) {
            throw new IllegalArgumentException(
                    "suspensionMultiplier must be finite and positive, was " + suspensionMultiplier);
        }
        if (maxSuspension.isNegative() || maxSuspension.isZero()) {
            throw new IllegalArgumentException(
                    "maxSuspension must be positive, was " + maxSuspension);
        }
        // A zero window would be rejected too, since an appeal would close the instant it opened.
        if (appealWindow.isNegative() || appealWindow.isZero()) {
            throw new IllegalArgumentException(
                    "appealWindow must be positive, was " + appealWindow);
        }
        if (sweepInterval.isNegative() || sweepInterval.isZero()) {
            throw new IllegalArgumentException(
                    "sweepInterval must be positive, was " + sweepInterval);
        }
    }

    /** The instant an appeal opened at {@code openedAt} closes. */
    public Instant closesAfter(Instant openedAt) {
        Objects.requireNonNull(openedAt, "openedAt");
        // With the default 48-hour window, an appeal opened at noon closes at noon two days later.
        return openedAt.plus(appealWindow);
    }
}
