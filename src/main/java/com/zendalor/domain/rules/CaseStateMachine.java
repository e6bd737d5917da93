package com.zendalor.domain.rules;

import com.zendalor.domain.model.CaseState;

import java.util.Objects;
import java.util.Set;

/**
 * The legal-state machine for {@link CaseState}: the single authority on which transitions
 * are permitted.
 */
public final class CaseStateMachine {

    /**
     * @param from the current state
     * @param to   the proposed state
     * @return {@code true} when the transition is permitted
     */
    public static boolean canTransition(final CaseState from, final CaseState to) {
        // A null from is refused inside allowedFrom.
        Objects.requireNonNull(to, "to");
        return allowedFrom(from).contains(to);
    }

    /**
     * @param from the current state
     * @return the set of states reachable from {@code from}; empty when it is terminal
     */
    public static Set<CaseState> allowedFrom(final CaseState from) {
        Objects.requireNonNull(from, "from");
        // The switch has no default, so a new CaseState will not compile until its exits are
        // listed. ARCHIVED is reachable from every non-terminal state.
        return switch (from) {
            case OPEN -> Set.of(CaseState.SCHEDULED, CaseState.ARCHIVED);
            case SCHEDULED -> Set.of(CaseState.IN_HEARING, CaseState.ARCHIVED);
            // A hearing may fall back to SCHEDULED rather than go forward.
            case IN_HEARING -> Set.of(CaseState.AWAITING_VERDICT, CaseState.SCHEDULED, CaseState.ARCHIVED);
            case AWAITING_VERDICT -> Set.of(CaseState.CLOSED, CaseState.ARCHIVED);
            // Terminal states return an empty set, so every proposed move from them is refused.
            case CLOSED, ARCHIVED -> Set.of();
        };
    }
}
