package com.zendalor.domain.rules;

import com.zendalor.domain.model.EscrowState;

import java.util.Objects;
import java.util.Set;

/**
 * The legal-transition machine for {@link EscrowState}: the single authority on which moves
 * are permitted.
 *
 * <p>A held bond leaves only by being released or refunded. {@code RELEASING → HELD} and
 * {@code REFUNDING → HELD} are the way back when a payout did not go through.
 */
public final class EscrowStateMachine {

    /**
     * @param from the current state
     * @param to   the proposed state
     * @return {@code true} when the transition is permitted
     */
    public static boolean canTransition(final EscrowState from, final EscrowState to) {
        Objects.requireNonNull(to, "to");
        return allowedFrom(from).contains(to);
    }

    /**
     * @param from the current state
     * @return the set of states reachable from {@code from}; empty when it is terminal
     */
    public static Set<EscrowState> allowedFrom(final EscrowState from) {
        Objects.requireNonNull(from, "from");
        // There is no default, so a new EscrowState will not compile until its exits are listed.
        return switch (from) {
            // Only before it is held can a bond be dropped straight to ABORTED.
            case RESERVED -> Set.of(EscrowState.HELD, EscrowState.ABORTED, EscrowState.NEEDS_REVIEW);
            // Once HELD, a bond leaves only through RELEASING, REFUNDING or review.
            case HELD -> Set.of(EscrowState.RELEASING, EscrowState.REFUNDING, EscrowState.NEEDS_REVIEW);
            // A payout that did not go through returns the bond to HELD.
            case RELEASING -> Set.of(EscrowState.RELEASED, EscrowState.HELD, EscrowState.NEEDS_REVIEW);
            case REFUNDING -> Set.of(EscrowState.REFUNDED, EscrowState.HELD, EscrowState.NEEDS_REVIEW);
            // Review settles a bond straight into a terminal state and never sends it back to
            // HELD.
            case NEEDS_REVIEW -> Set.of(EscrowState.RELEASED, EscrowState.REFUNDED, EscrowState.ABORTED);
            // Terminal states return an empty set, so a settled bond cannot move again.
            case RELEASED, REFUNDED, ABORTED -> Set.of();
        };
    }
}
