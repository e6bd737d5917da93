package com.zendalor.domain.model;

/** Why a sentence was released. */
public enum ReleaseReason {
    /**
     * Passed to JailSentence.released together with the release time.
     */
    EXPIRED,
    PARDONED,
    APPEAL,
    /**
     * The cell they were held in was lost.
     */
    CELL_LOST
}
