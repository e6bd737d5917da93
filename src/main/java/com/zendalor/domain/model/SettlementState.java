package com.zendalor.domain.model;

/**
 * Where a settlement offer stands.
 */
public enum SettlementState {
    /**
     * Open and awaiting an answer.
     */
    OFFERED,
    /**
     * Accepted by the other side; awaits a judge's ruling.
     */
    ACCEPTED,
    /**
     * Ratified by a judge.
     */
    RATIFIED,
    /**
     * Withdrawn by the proposer.
     */
    WITHDRAWN,
    /**
     * Declined by the other side.
     */
    REFUSED,
    /**
     * Accepted, but denied by a judge.
     */
    DENIED;

    /**
     * Whether the offer is still open: offered or accepted but not yet ruled on.
     */
    public boolean isLive() {
        // RATIFIED, WITHDRAWN, REFUSED and DENIED are not live.
        return this == OFFERED || this == ACCEPTED;
    }

    /**
     * Whether the offer has been concluded or rejected.
     */
    public boolean isTerminal() {
        // Defined as the complement, so every state, including any added later, is exactly one of
        // live or terminal.
        return !isLive();
    }
}
