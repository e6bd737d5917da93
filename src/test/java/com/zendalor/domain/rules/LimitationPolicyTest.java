/*
 * Checks LimitationPolicy.isTimeBarred on a penal case filed at OPENED with a one-week window.
 * Only a case that is still OPEN and never heard can become time-barred, and only strictly after
 * the window.
 */
package com.zendalor.domain.rules;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CourtCase;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class LimitationPolicyTest {

    private static final Instant OPENED = Instant.parse("2026-03-02T09:00:00Z");
    private static final Duration WEEK = Duration.ofDays(7);
    /**
     * The tests change only the state or the hearing start of this case, through toBuilder.
     */
    private static final CourtCase FILED =
            CourtCase.newPenal(new CaseId(1), UUID.randomUUID(), UUID.randomUUID(), "theft", "stole", OPENED);

    @Test
    void anOpenCaseIsBarredOnlyStrictlyAfterTheWindow() {
        assertFalse(LimitationPolicy.isTimeBarred(FILED, OPENED.plus(WEEK).minusSeconds(1), WEEK));
        // Exactly at OPENED plus 7 days the case is not yet barred. One millisecond later it is.
        assertFalse(LimitationPolicy.isTimeBarred(FILED, OPENED.plus(WEEK), WEEK));
        assertTrue(LimitationPolicy.isTimeBarred(FILED, OPENED.plus(WEEK).plusMillis(1), WEEK));
    }

    @Test
    void aCaseThatMovedOnOrWasHeardIsNeverBarred() {
        // A full year after filing, far beyond the window, so only the state can keep these cases
        // from being barred.
        Instant late = OPENED.plus(Duration.ofDays(365));
        for (CaseState state : CaseState.values()) {
            if (state != CaseState.OPEN) {
                assertFalse(LimitationPolicy.isTimeBarred(FILED.toBuilder().state(state).build(), late, WEEK), state.name());
            }
        }
        // Adjourned back to OPEN after a hearing began: still not stale.
        assertFalse(LimitationPolicy.isTimeBarred(FILED.toBuilder().hearingStartedAt(OPENED.plusSeconds(60)).build(), late, WEEK));
    }
}
