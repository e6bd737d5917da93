package com.zendalor.domain.rules;

import com.zendalor.domain.model.CaseSide;
import com.zendalor.domain.model.Evidence;
import com.zendalor.domain.model.VerdictSuggestion;

import java.util.List;
import java.util.Objects;

/**
 * Turns the admitted evidence for each side into a {@link VerdictSuggestion}. The two scores
 * are returned alongside the lean.
 *
 * <p>Each side's score is the summed weight of its admitted evidence, scaled by its counsel's
 * reputation. The multiplier centres on {@value #NEUTRAL_REPUTATION}, so a neutral reputation
 * neither helps nor hinders. A margin within the threshold is reported as inconclusive.
 */
public final class VerdictSuggestionEngine {

    /** The reputation that earns a neutral multiplier. */
    private static final double NEUTRAL_REPUTATION = 0.5D;

    /**
     * @param evidence              the evidence in play, in any order
     * @param prosecutionReputation the prosecution's reputation in {@code [0, 1]}
     * @param defenseReputation     the defense's reputation in {@code [0, 1]}
     * @param reputationInfluence   how strongly reputation scales the scores, in {@code [0, 1]}
     * @param inconclusiveThreshold the margin within which no side is suggested
     * @return the reading, inconclusive when the margin is within the threshold
     */
    public static VerdictSuggestion evaluate(
        final List<Evidence> evidence,
        final double prosecutionReputation,
        final double defenseReputation,
        final double reputationInfluence,
        final double inconclusiveThreshold
    ) {
        Objects.requireNonNull(evidence, "evidence");
        // An out-of-range influence is clamped rather than refused.
        final double influence = Math.clamp(reputationInfluence, 0.0D, 1.0D);

        // Each side's admitted weight is scaled by its own counsel's multiplier.
        final double prosecution = admittedWeight(evidence, CaseSide.PROSECUTION) * multiplier(prosecutionReputation, influence);
        final double defense = admittedWeight(evidence, CaseSide.DEFENSE) * multiplier(defenseReputation, influence);
        final double total = prosecution + defense;
        // This covers no admitted evidence and weights that sum to zero or less, and keeps the
        // next line from dividing by zero.
        if (total <= 0.0D) {
            return VerdictSuggestion.INCONCLUSIVE;
        }

        // A prosecution score of 6 against a defense score of 2 gives a margin of 4 / 8 = 0.5.
        final double margin = Math.abs(prosecution - defense) / total;
        // The threshold is inclusive. An inconclusive reading still reports the scores and uses
        // the margin as its confidence.
        if (margin <= inconclusiveThreshold) {
            return new VerdictSuggestion(prosecution, defense, null, margin);
        }

        final CaseSide leaning = prosecution > defense ? CaseSide.PROSECUTION : CaseSide.DEFENSE;
        return VerdictSuggestion.of(prosecution, defense, leaning, margin);
    }

    private static double admittedWeight(final List<Evidence> evidence, final CaseSide side) {
        double total = 0.0D;
        for (final Evidence item : evidence) {
            // Evidence not admitted, or belonging to the other side, adds nothing.
            if (item.isAdmitted() && item.side() == side) {
                total += item.weight();
            }
        }
        return total;
    }

    private static double multiplier(final double reputation, final double influence) {
        final double standing = Math.clamp(reputation, 0.0D, 1.0D);
        // The multiplier spans 1 - influence to 1 + influence. A reputation of 1.0 at influence
        // 0.2 gives 1.2, and a reputation of 0 gives 0.8.
        return 1.0D + (influence * (standing - NEUTRAL_REPUTATION) / NEUTRAL_REPUTATION);
    }
}
