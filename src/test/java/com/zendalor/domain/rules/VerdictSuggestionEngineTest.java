/*
 * Exercises VerdictSuggestionEngine.evaluate. It takes the evidence list, then the prosecution's
 * and the defence's counsel reputations, an influence and a threshold. Admitted weight is summed
 * per side and scaled by that side's reputation, and confidence is the margin over the total. A
 * confidence at or below the threshold reads as inconclusive, but the scores are kept. The
 * expected numbers below trace that arithmetic case by case.
 */
package com.zendalor.domain.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseSide;
import com.zendalor.domain.model.Evidence;
import com.zendalor.domain.model.EvidenceStatus;
import com.zendalor.domain.model.Verdict;
import com.zendalor.domain.model.VerdictSuggestion;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The suggested verdict: admitted weight per side, scaled by counsel's standing, inconclusive within the threshold. */
class VerdictSuggestionEngineTest {

    /**
     * Builds an exhibit with fixed case and row ids and a fresh random UUID. Across these tests
     * only side, weight and status vary.
     */
    private static Evidence item(CaseSide side, double weight, EvidenceStatus status) {
        return new Evidence(1L, new CaseId(1L), UUID.randomUUID(), side, "exhibit", weight, status,
                Instant.EPOCH, null, null);
    }

    private static Evidence admitted(CaseSide side, double weight) {
        return item(side, weight, EvidenceStatus.ADMITTED);
    }

    @Test
    void onlyAdmittedEvidenceCountsForItsOwnSide() {
        // If the two 50-weight defence items counted, they would swamp 6 against 2. Without them
        // the confidence is (6 − 2) / (6 + 2) = 0.5, leaning GUILTY.
        VerdictSuggestion reading = VerdictSuggestionEngine.evaluate(List.of(
                admitted(CaseSide.PROSECUTION, 6.0), admitted(CaseSide.DEFENSE, 2.0),
                item(CaseSide.DEFENSE, 50.0, EvidenceStatus.SUBMITTED),
                item(CaseSide.DEFENSE, 50.0, EvidenceStatus.EXCLUDED)), 0.5, 0.5, 0.25, 0.1);
        assertEquals(6.0, reading.prosecutionScore());
        assertEquals(2.0, reading.defenseScore());
        assertEquals(0.5, reading.confidence(), 1e-9);
        assertEquals(Optional.of(Verdict.GUILTY), reading.asVerdict());
    }

    @Test
    void counselStandingScalesEachSideAndCanTurnTheReading() {
        List<Evidence> even = List.of(admitted(CaseSide.PROSECUTION, 5.0), admitted(CaseSide.DEFENSE, 5.0));
        // A prosecution reputation of 0 and a defence reputation of 1 at influence 0.2 give the
        // expected 5 × 0.8 = 4 and 5 × 1.2 = 6. Confidence is then 2/10, above the 0.1 threshold,
        // so the reading is INNOCENT.
        VerdictSuggestion reading = VerdictSuggestionEngine.evaluate(even, 0.0, 1.0, 0.2, 0.1);
        assertEquals(4.0, reading.prosecutionScore(), 1e-9);
        assertEquals(6.0, reading.defenseScore(), 1e-9);
        assertEquals(Optional.of(Verdict.INNOCENT), reading.asVerdict());
        // An influence above 1 is held to 1: a reputation of 0 then counts the side for nothing.
        VerdictSuggestion clamped = VerdictSuggestionEngine.evaluate(even, 0.0, 0.5, 3.0, 0.1);
        // With the influence held to 1, the prosecution scales to 0 while the defence stays at 5
        // (reputation 0.5), so the confidence is 5/5 = 1.
        assertEquals(0.0, clamped.prosecutionScore(), 1e-9);
        assertEquals(1.0, clamped.confidence(), 1e-9);
    }

    @Test
    void aMarginWithinTheThresholdIsInconclusiveButKeepsItsScores() {
        // With no evidence the engine returns the shared INCONCLUSIVE instance itself; assertSame
        // checks that identity, not mere equality.
        assertSame(VerdictSuggestion.INCONCLUSIVE, VerdictSuggestionEngine.evaluate(List.of(), 0.5, 0.5, 0.25, 0.1));
        // 6 against 4 is a margin of exactly 0.2: at the threshold it stays inconclusive, below it leans.
        List<Evidence> close = List.of(admitted(CaseSide.PROSECUTION, 4.0), admitted(CaseSide.DEFENSE, 6.0));
        VerdictSuggestion atThreshold = VerdictSuggestionEngine.evaluate(close, 0.5, 0.5, 0.25, 0.2);
        // The margin (6 − 4) / 10 equals the 0.2 threshold, so the reading is inconclusive, yet
        // the scores and confidence are still reported.
        assertTrue(atThreshold.isInconclusive());
        assertEquals(6.0, atThreshold.defenseScore());
        assertEquals(0.2, atThreshold.confidence(), 1e-9);
        // Lowering the threshold to 0.19 puts the same 0.2 margin above it, and the reading leans
        // to the defence.
        assertEquals(Optional.of(CaseSide.DEFENSE),
                VerdictSuggestionEngine.evaluate(close, 0.5, 0.5, 0.25, 0.19).favours());
    }
}
