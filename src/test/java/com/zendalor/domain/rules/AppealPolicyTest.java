/*
 * Checks AppealPolicy.canAppeal. It takes a case, the requester, the current instant and the
 * window, and returns a Result that is either ok or holds the AppealDenial. Cases come from
 * decided: a closed case between the same two parties with a chosen finding and appeal flag. The
 * tests pin down who may appeal, that the window's end is inclusive, and which bar is reported
 * when several apply.
 */
package com.zendalor.domain.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.domain.model.CaseId;
import com.zendalor.domain.model.CaseState;
import com.zendalor.domain.model.CaseType;
import com.zendalor.domain.model.CourtCase;
import com.zendalor.domain.model.Verdict;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Who may appeal a case, and when: the party the finding went against, once, within the window. */
class AppealPolicyTest {

    private static final UUID PLAINTIFF = UUID.randomUUID();
    private static final UUID DEFENDANT = UUID.randomUUID();
    private static final UUID JUDGE = UUID.randomUUID();
    private static final Instant CLOSED = Instant.parse("2024-05-01T12:00:00Z");
    private static final Duration WINDOW = Duration.ofHours(24);

    /**
     * Every other argument is fixed, so a test varies only the finding, the appeal flag and,
     * through toBuilder, the state.
     */
    private static CourtCase decided(Verdict finding, boolean appealed) {
        return new CourtCase(new CaseId(1L), CaseType.CIVIL, CaseState.CLOSED, PLAINTIFF, DEFENDANT, null, 300.0,
                "fence", JUDGE, null, CLOSED.minusSeconds(3600), null, CLOSED, finding, JUDGE, null, null, null,
                appealed, false, false);
    }

    /**
     * orElseThrow fails the test if the appeal was allowed.
     */
    private static AppealDenial denied(CourtCase source, UUID requester, Instant now) {
        return AppealPolicy.canAppeal(source, requester, now, WINDOW).failure().orElseThrow();
    }

    @Test
    void onlyThePartyTheFindingWentAgainstMayAppeal() {
        Instant soon = CLOSED.plusSeconds(60);
        // A guilty finding goes against the defendant and an innocent one against the plaintiff. A
        // mistrial goes against nobody.
        assertTrue(AppealPolicy.canAppeal(decided(Verdict.GUILTY, false), DEFENDANT, soon, WINDOW).isOk());
        assertTrue(AppealPolicy.canAppeal(decided(Verdict.INNOCENT, false), PLAINTIFF, soon, WINDOW).isOk());
        assertEquals(AppealDenial.NOT_THE_CONVICTED_PARTY, denied(decided(Verdict.GUILTY, false), PLAINTIFF, soon));
        assertEquals(AppealDenial.NOT_THE_CONVICTED_PARTY, denied(decided(Verdict.INNOCENT, false), DEFENDANT, soon));
        assertEquals(AppealDenial.NO_ADVERSE_FINDING, denied(decided(Verdict.MISTRIAL, false), DEFENDANT, soon));
    }

    @Test
    void theWindowIsInclusiveOfItsLastInstant() {
        // At exactly CLOSED plus 24 hours the appeal is still allowed. One millisecond later it
        // has expired.
        assertTrue(AppealPolicy.canAppeal(decided(Verdict.GUILTY, false), DEFENDANT, CLOSED.plus(WINDOW), WINDOW).isOk());
        assertEquals(AppealDenial.WINDOW_EXPIRED,
                denied(decided(Verdict.GUILTY, false), DEFENDANT, CLOSED.plus(WINDOW).plusMillis(1)));
    }

    @Test
    void theFirstBarFoundIsReported() {
        // Thirty days is far past the window, so each bar below must be checked before the window.
        Instant late = CLOSED.plus(Duration.ofDays(30));
        // A stranger learns nothing else about the case.
        assertEquals(AppealDenial.NOT_A_PARTY, denied(decided(Verdict.GUILTY, true), JUDGE, late));
        CourtCase open = decided(Verdict.GUILTY, false).toBuilder().state(CaseState.AWAITING_VERDICT).build();
        // A case that is not closed is reported ahead of the expired window.
        assertEquals(AppealDenial.CASE_NOT_CLOSED, denied(open, DEFENDANT, late));
        // ALREADY_APPEALED is reported ahead of the mistrial's missing adverse finding and ahead
        // of the window.
        assertEquals(AppealDenial.ALREADY_APPEALED, denied(decided(Verdict.MISTRIAL, true), PLAINTIFF, late));
        // The wrong party is reported ahead of the expired window.
        assertEquals(AppealDenial.NOT_THE_CONVICTED_PARTY, denied(decided(Verdict.GUILTY, false), PLAINTIFF, late));
    }
}
