package com.zendalor.domain.model;

/**
 * Where a case sits in its lifecycle.
 *
 * <p>{@link #CLOSED} and {@link #ARCHIVED} are terminal.
 */
public enum CaseState {

    /** Filed. */
    OPEN,

    /** A hearing has been scheduled. */
    SCHEDULED,

    /** The hearing is under way. */
    IN_HEARING,

    /** Awaiting the verdict. */
    AWAITING_VERDICT,

    /** Verdict delivered. */
    CLOSED,

    /** Archived, with a stated reason. */
    ARCHIVED;

    /** @return {@code true} once the case can no longer be advanced */
    public boolean isTerminal() {
        // Only these two states are terminal. Builder.state() does not consult this check.
        return this == CLOSED || this == ARCHIVED;
    }
}
