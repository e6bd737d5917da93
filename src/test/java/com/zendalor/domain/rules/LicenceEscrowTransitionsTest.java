package com.zendalor.domain.rules;

import static com.zendalor.domain.model.EscrowState.ABORTED;
import static com.zendalor.domain.model.EscrowState.HELD;
import static com.zendalor.domain.model.EscrowState.NEEDS_REVIEW;
import static com.zendalor.domain.model.EscrowState.REFUNDED;
import static com.zendalor.domain.model.EscrowState.REFUNDING;
import static com.zendalor.domain.model.EscrowState.RELEASED;
import static com.zendalor.domain.model.EscrowState.RELEASING;
import static com.zendalor.domain.model.EscrowState.RESERVED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendalor.domain.model.EscrowState;

import org.junit.jupiter.api.Test;

/** The moves a licence fee makes: held on applying, released on approval, refunded on denial. */
class LicenceEscrowTransitionsTest {

    private static void path(EscrowState... states) {
        for (int i = 1; i < states.length; i++) {
            assertTrue(EscrowStateMachine.canTransition(states[i - 1], states[i]), states[i - 1] + " -> " + states[i]);
        }
    }

    @Test
    void theFeeIsHeldThenReleasedOrRefundedThroughAnInFlightState() {
        path(RESERVED, HELD, RELEASING, RELEASED);
        path(RESERVED, HELD, REFUNDING, REFUNDED);
        // An applicant who cannot pay leaves an aborted reservation; a refused payout goes back to HELD.
        path(RESERVED, ABORTED);
        path(HELD, RELEASING, HELD, REFUNDING, HELD);
        path(RESERVED, NEEDS_REVIEW, REFUNDED);
    }

    @Test
    void aFeeCannotSkipItsPayoutOrBeSettledTwice() {
        assertFalse(EscrowStateMachine.canTransition(HELD, RELEASED));
        assertFalse(EscrowStateMachine.canTransition(HELD, ABORTED));
        assertFalse(EscrowStateMachine.canTransition(RELEASED, REFUNDING));
        assertFalse(EscrowStateMachine.canTransition(REFUNDED, HELD));
        assertFalse(EscrowStateMachine.canTransition(NEEDS_REVIEW, HELD));
    }

    @Test
    void exactlyTheTerminalStatesHaveNoWayOut() {
        for (EscrowState state : EscrowState.values()) {
            assertEquals(state.isTerminal(), EscrowStateMachine.allowedFrom(state).isEmpty(), state.name());
        }
    }
}
