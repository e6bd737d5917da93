/*
 * Checks EscrowStateMachine against the table LEGAL: allowedFrom for each state, and canTransition
 * for every ordered pair of the eight states. NEEDS_REVIEW can be reached from each state that is
 * not settled. ABORTED can be reached only from RESERVED and NEEDS_REVIEW.
 */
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

import com.zendalor.domain.model.EscrowState;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EscrowStateMachineTest {

    /**
     * Reserved money is held or dropped; held money leaves only through a payout, which may fall back
     * to HELD; review settles for good; settled rows never move.
     */
    private static final Map<EscrowState, Set<EscrowState>> LEGAL = Map.of(
            RESERVED, EnumSet.of(HELD, ABORTED, NEEDS_REVIEW),
            HELD, EnumSet.of(RELEASING, REFUNDING, NEEDS_REVIEW),
            RELEASING, EnumSet.of(RELEASED, HELD, NEEDS_REVIEW),
            REFUNDING, EnumSet.of(REFUNDED, HELD, NEEDS_REVIEW),
            NEEDS_REVIEW, EnumSet.of(RELEASED, REFUNDED, ABORTED),
            RELEASED, EnumSet.noneOf(EscrowState.class),
            REFUNDED, EnumSet.noneOf(EscrowState.class),
            ABORTED, EnumSet.noneOf(EscrowState.class));

    @Test
    void moneyMovesOnlyAlongTheTwoStageStepsAndSettledRowsStay() {
        // 64 ordered pairs, self-pairs included, so no state may move to itself.
        for (EscrowState from : EscrowState.values()) {
            assertEquals(LEGAL.get(from), EscrowStateMachine.allowedFrom(from), from.name());
            for (EscrowState to : EscrowState.values()) {
                assertEquals(LEGAL.get(from).contains(to), EscrowStateMachine.canTransition(from, to), from + " -> " + to);
            }
        }
    }
}
