package com.zendalor.domain.model;

/**
 * A judge's finding, which fixes the case's outcome.
 *
 * <p>{@link #MISTRIAL} is a finding too: it is the court declining to say who was right.
 */
public enum Verdict {
    GUILTY,
    INNOCENT,
    MISTRIAL;

    /** Whether the finding saw either party at fault. */
    public boolean isDecisive() {
        // Only MISTRIAL is indecisive, so any constant added later counts as decisive.
        return this != MISTRIAL;
    }
}
