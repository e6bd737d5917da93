package com.zendalor.config;

/**
 * Tuning for the pool's verdict suggestion: how much a side's career weighs on
 * the evidence, and how close a case must run before the pool is called divided.
 *
 */
public record SuggestionSettings(
        double reputationInfluence,
        double inconclusiveThreshold) {

    public static final SuggestionSettings DEFAULTS = new SuggestionSettings(0.25, 0.10);

    public SuggestionSettings {
        // Written as a negated range so that NaN, which fails every comparison, is rejected too.
        if (!(reputationInfluence >= 0.0 && reputationInfluence <= 1.0)) {
            throw new IllegalArgumentException(
                    "reputationInfluence must be 0..1, was " + reputationInfluence);
        }
        if (!(inconclusiveThreshold >= 0.0 && inconclusiveThreshold <= 1.0)) {
            throw new IllegalArgumentException(
                    "inconclusiveThreshold must be 0..1, was " + inconclusiveThreshold);
        }
    }

    /**
     * Whether two adjusted sides are too close to call.
     *
     */
    public boolean isInconclusive(double prosecution, double defense) {
        double total = prosecution + defense;
        // With nothing to compare, this also avoids dividing by zero. For example, 0.55 against
        // 0.45 differs by 0.1 of 1.0, inconclusive at the default 0.10.
        if (total <= 0.0) {
            return true;
        }
        return Math.abs(prosecution - defense) / total <= inconclusiveThreshold;
    }
}
