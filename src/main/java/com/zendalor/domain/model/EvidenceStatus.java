package com.zendalor.domain.model;

/** Where a piece of evidence stands with the judge. */
public enum EvidenceStatus {
    /**
     * Filed but not yet ruled on.
     */
    SUBMITTED,
    /**
     * Ruled admissible.
     */
    ADMITTED,
    /**
     * Ruled inadmissible.
     */
    EXCLUDED
}
