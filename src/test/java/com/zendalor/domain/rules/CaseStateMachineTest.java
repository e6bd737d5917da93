/*
 * Checks CaseStateMachine against the lifecycle table LEGAL. allowedFrom must return exactly each
 * state's successors, and canTransition must agree with the table for every ordered pair of
 * states. A null state on either side must throw.
 */
package com.zendalor.domain.rules;

import static com.zendalor.domain.model.CaseState.ARCHIVED;
import static com.zendalor.domain.model.CaseState.AWAITING_VERDICT;
import static com.zendalor.domain.model.CaseState.CLOSED;
import static com.zendalor.domain.model.CaseState.IN_HEARING;
import static com.zendalor.domain.model.CaseState.OPEN;
import static com.zendalor.domain.model.CaseState.SCHEDULED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zendalor.domain.model.CaseState;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CaseStateMachineTest {

    /** The lifecycle: forward one step at a time, a hearing may fall back, any live case may be archived. */
    private static final Map<CaseState, Set<CaseState>> LEGAL = Map.of(
            OPEN, EnumSet.of(SCHEDULED, ARCHIVED),
            SCHEDULED, EnumSet.of(IN_HEARING, ARCHIVED),
            IN_HEARING, EnumSet.of(AWAITING_VERDICT, SCHEDULED, ARCHIVED),
            AWAITING_VERDICT, EnumSet.of(CLOSED, ARCHIVED),
            CLOSED, EnumSet.noneOf(CaseState.class),
            ARCHIVED, EnumSet.noneOf(CaseState.class));

    @Test
    void onlyTheLifecycleStepsAreAllowedNoSkipsNoReturnsNoStayingPut() {
        // Six states give 36 ordered pairs, self-pairs included, so staying put is checked as
        // forbidden too. CLOSED and ARCHIVED must allow no move at all.
        for (CaseState from : CaseState.values()) {
            assertEquals(LEGAL.get(from), CaseStateMachine.allowedFrom(from), from.name());
            for (CaseState to : CaseState.values()) {
                assertEquals(LEGAL.get(from).contains(to), CaseStateMachine.canTransition(from, to), from + " -> " + to);
            }
        }
    }

    @Test
    void aMissingStateIsRefusedOnEitherSide() {
        // A null must raise NullPointerException rather than be answered false.
        assertThrows(NullPointerException.class, () -> CaseStateMachine.canTransition(null, OPEN));
        assertThrows(NullPointerException.class, () -> CaseStateMachine.canTransition(OPEN, null));
    }
}
