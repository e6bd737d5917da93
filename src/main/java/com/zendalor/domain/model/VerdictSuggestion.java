package com.zendalor.domain.model;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The output of the verdict-suggestion engine: the weight of evidence standing for each side,
 * and the side it leans toward.
 *
 * <p>The {@link #leaning} is {@code null} when neither side came out far enough ahead.
 * {@code confidence} is the winning margin as a fraction of everything counted, in
 * {@code [0, 1]}.
 */
public record VerdictSuggestion(
    double prosecutionScore,
    double defenseScore,
    @Nullable CaseSide leaning,
    double confidence
) {

    /** The reading reported when there is no evidence to read at all. */
    public static final VerdictSuggestion INCONCLUSIVE = new VerdictSuggestion(0.0D, 0.0D, null, 0.0D);

    public VerdictSuggestion {
        // Only finiteness is enforced; the scores are not required to be non-negative.
        if (!Double.isFinite(prosecutionScore) || !Double.isFinite(defenseScore)) {
            throw new IllegalArgumentException("scores must be finite");
        }
        // Both bounds are inclusive. A value of 1.0 means all counted weight lay on one side.
        if (confidence < 0.0D || confidence > 1.0D) {
            throw new IllegalArgumentException("confidence must be in [0, 1], was " + confidence);
        }
    }

    /** The favoured side, empty when the reading is inconclusive. */
    public Optional<CaseSide> favours() {
        return Optional.ofNullable(this.leaning);
    }

    /** True when the evidence pointed nowhere loudly enough to suggest. */
    public boolean isInconclusive() {
        return this.leaning == null;
    }

    /** The verdict the suggestion leads to, if it leans either way. */
    public Optional<Verdict> asVerdict() {
        // PROSECUTION maps to GUILTY and any other side to INNOCENT. An inconclusive reading gives
        // empty.
        return Optional.ofNullable(this.leaning).map(side -> side == CaseSide.PROSECUTION ? Verdict.GUILTY : Verdict.INNOCENT);
    }

    /** A suggestion that leans toward {@code side}. */
    public static VerdictSuggestion of(
        final double prosecution,
        final double defense,
        final CaseSide side,
        final double confidence
    ) {
        // A null side is refused here, so an inconclusive reading has to be built with the
        // canonical constructor.
        Objects.requireNonNull(side, "side");
        return new VerdictSuggestion(prosecution, defense, side, confidence);
    }
}
