package com.zendalor.config;

/**
 * How a case record becomes a reputation: the smoothing that keeps an early
 * string of losses from damning a new advocate, and the case count at which a
 * reputation is taken at face value.
 *
 */
public record ReputationSettings(double smoothing, double confidenceScale) {

    public static final ReputationSettings DEFAULTS = new ReputationSettings(4.0, 10.0);

    public ReputationSettings {
        if (smoothing <= 0.0 || !Double.isFinite(smoothing)) {
            throw new IllegalArgumentException(
                    "smoothing must be finite and positive, was " + smoothing);
        }
        if (confidenceScale <= 0.0 || !Double.isFinite(confidenceScale)) {
            throw new IllegalArgumentException(
                    "confidenceScale must be finite and positive, was " + confidenceScale);
        }
    }

    /**
     * Smoothed win rate for one side, or the starting value for a side with no
     * record.
     */
    public double reputation(int wins, int losses) {
        // Negative counts are treated as zero. With smoothing 4, no record gives 2/4 = 0.5, and
        // three straight losses give 2/7, about 0.29, not zero.
        double safeWins = Math.max(0, wins);
        double safeLosses = Math.max(0, losses);
        return (safeWins + smoothing / 2.0) / (safeWins + safeLosses + smoothing);
    }

    /**
     * How much weight a case count carries, in {@code [0, 1)}: near zero for a
     * new advocate, near one for a seasoned careerist.
     */
    public double confidence(int totalCases) {
        // Scale 10 gives ten cases a weight of 0.5; a positive scale keeps the denominator above
        // zero.
        double safeTotal = Math.max(0, totalCases);
        return safeTotal / (safeTotal + confidenceScale);
    }
}
