package com.zendalor.domain.rules;

import com.zendalor.domain.model.LawyerRecord;

/**
 * Derives reputation from the case history.
 *
 * <p>With no cases the reputation is neutral; winning lifts it and losing lowers it. The win
 * rate is Laplace-smoothed, and a confidence term keeps counsel with few cases near neutral.
 */
public final class ReputationCalculator {

    /** The reputation of counsel with no recorded cases. */
    public static final double NEUTRAL = 0.5D;

    /**
     * @param wins            cases this counsel won
     * @param losses          cases this counsel lost
     * @param smoothing       pseudo-wins and pseudo-losses added to both sides (Laplace); at
     *                        zero there is no smoothing
     * @param confidenceScale how many real cases it takes to move a counsel halfway from
     *                        neutral toward the smoothed rate
     * @return reputation in {@code [0, 1]}, {@value #NEUTRAL} with no cases
     */
    public static double compute(final int wins, final int losses, final double smoothing, final double confidenceScale) {
        requireCount(wins, "wins");
        requireCount(losses, "losses");
        requireWeight(smoothing, "smoothing");
        requireWeight(confidenceScale, "confidenceScale");

        final int total = wins + losses;
        // The early return for no cases avoids 0/0 when both smoothing and confidenceScale are
        // zero.
        if (total == 0) {
            return NEUTRAL;
        }
        // With 3 wins, 1 loss and smoothing 1, the rate is (3 + 1) / (4 + 2) = 0.667.
        final double rate = (wins + smoothing) / (total + (2.0D * smoothing));
        // With 4 cases and a scale of 4, confidence is 0.5. That gives 0.5 + 0.167 * 0.5 = 0.583.
        final double confidence = total / (total + confidenceScale);
        // The rate and the confidence both lie in [0, 1], so the clamp only catches floating-point
        // drift.
        return Math.clamp(NEUTRAL + ((rate - NEUTRAL) * confidence), 0.0D, 1.0D);
    }

    /**
     * Builds the record with its reputation derived from the counts.
     *
     * @param wins            cases this counsel won
     * @param losses          cases this counsel lost
     * @param settled         settled cases; recorded, but not part of the rate
     * @param smoothing       Laplace smoothing
     * @param confidenceScale as for {@link #compute}
     * @return the record with its reputation derived
     */
    public static LawyerRecord toRecord(final int wins, final int losses, final int settled, final double smoothing, final double confidenceScale) {
        return new LawyerRecord(wins, losses, settled, compute(wins, losses, smoothing, confidenceScale));
    }

    /**
     * Shared check for the case counts; zero is allowed.
     */
    private static void requireCount(final int value, final String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " cannot be negative, was " + value);
        }
    }

    private static void requireWeight(final double value, final String name) {
        // NaN and infinity are refused with the negative values; zero is allowed.
        if (!Double.isFinite(value) || value < 0.0D) {
            throw new IllegalArgumentException(name + " must be finite and non-negative, was " + value);
        }
    }
}
