package com.zendalor.config;

import java.time.Duration;
import java.util.Objects;

/**
 * The rules of working a case: how long a hearing runs, the courtroom's default
 * floor radius, how many advocates each side may hold, and who is allowed to sit.
 *
 */
public record CourtSettings(
        Duration hearingDuration,
        double defaultFloorRadius,
        int maxLawyersPerSide,
        boolean promptJudgeOnExpiry,
        boolean requireEnrolledJudge,
        boolean adventureMode,
        boolean containInCourtroom) {

    public static final CourtSettings DEFAULTS = new CourtSettings(
            Duration.ofMinutes(30), 20.0, 2, true, true, true, true);

    /**
     * Every field is checked here, so any instance holds a positive hearing length, a finite
     * positive radius and room for at least one lawyer a side.
     */
    public CourtSettings {
        Objects.requireNonNull(hearingDuration, "hearingDuration");
        if (hearingDuration.isNegative() || hearingDuration.isZero()) {
            throw new IllegalArgumentException(
                    "hearingDuration must be positive, was " + hearingDuration);
        }
        // NaN slips past the comparison, so the finiteness test is what rejects it.
        if (defaultFloorRadius <= 0.0 || !Double.isFinite(defaultFloorRadius)) {
            throw new IllegalArgumentException("defaultFloorRadius must be finite and positive");
        }
        if (maxLawyersPerSide < 1) {
            throw new IllegalArgumentException(
                    "maxLawyersPerSide must be at least 1, was " + maxLawyersPerSide);
        }
    }
}
