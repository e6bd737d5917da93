/*
 * Checks the static reputation formula. compute(wins, losses, smoothing, scale) gives NEUTRAL when
 * no case has been decided. Otherwise it moves the score away from 0.5 toward a smoothed win rate,
 * weighted by a confidence that grows with the number of cases. toRecord stores the same score
 * together with the raw counts, and inputs it cannot use raise IllegalArgumentException.
 */
package com.zendalor.domain.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.domain.model.LawyerRecord;

import org.junit.jupiter.api.Test;

class ReputationCalculatorTest {

    /**
     * The expected values are built with the same floating arithmetic as the code, so they may
     * differ from it in the last bits.
     */
    private static final double EPS = 1e-9;

    @Test
    void noCasesIsNeutralEvenWithoutSmoothingOrScale() {
        // With smoothing 0 and no cases, a smoothed rate of this kind would be zero over zero, so
        // the neutral result must come before any division.
        assertEquals(ReputationCalculator.NEUTRAL, ReputationCalculator.compute(0, 0, 0.0, 0.0));
        assertEquals(ReputationCalculator.NEUTRAL, ReputationCalculator.compute(0, 0, 4.0, 10.0));
    }

    @Test
    void winsLiftAndLossesLowerBySmoothedRateWeightedByConfidence() {
        // rate (3+1)/(4+2), confidence 4/(4+4): 0.5 + (2/3 - 0.5) * 0.5
        double winning = ReputationCalculator.compute(3, 1, 1.0, 4.0);
        assertEquals(0.5 + (4.0 / 6.0 - 0.5) * 0.5, winning, EPS);
        // Swapping wins and losses mirrors the score around 0.5: 0.5833… for 3–1 and 0.4166… for
        // 1–3, which sum to 1.
        assertEquals(1.0 - winning, ReputationCalculator.compute(1, 3, 1.0, 4.0), EPS);
        // With neither smoothing nor scale the raw win rate shows, up to a perfect record.
        assertEquals(0.75, ReputationCalculator.compute(3, 1, 0.0, 0.0), EPS);
        // Scale 0 makes the confidence 7/(7+0) = 1, so the raw rate 7/7 shows in full.
        assertEquals(1.0, ReputationCalculator.compute(7, 0, 0.0, 0.0), EPS);
        // The same rate over more cases moves further from neutral.
        assertTrue(ReputationCalculator.compute(8, 2, 4.0, 10.0) > ReputationCalculator.compute(4, 1, 4.0, 10.0));
    }

    @Test
    void settledCasesAreRecordedButLeaveTheReputationAlone() {
        // The third count, 5 settled cases, goes into the record, and the score equals compute
        // over wins and losses alone.
        LawyerRecord record = ReputationCalculator.toRecord(3, 1, 5, 4.0, 10.0);
        assertEquals(new LawyerRecord(3, 1, 5, ReputationCalculator.compute(3, 1, 4.0, 10.0)), record);
    }

    @Test
    void negativeCountsAndUnusableWeightsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> ReputationCalculator.compute(-1, 0, 1.0, 1.0));
        assertThrows(IllegalArgumentException.class, () -> ReputationCalculator.compute(0, -1, 1.0, 1.0));
        // Each unusable value is tried as the smoothing and then as the scale; NaN and infinity
        // would otherwise carry through into the score.
        for (double bad : new double[] {-0.5, Double.NaN, Double.POSITIVE_INFINITY}) {
            assertThrows(IllegalArgumentException.class, () -> ReputationCalculator.compute(1, 1, bad, 1.0));
            assertThrows(IllegalArgumentException.class, () -> ReputationCalculator.compute(1, 1, 1.0, bad));
        }
    }
}
