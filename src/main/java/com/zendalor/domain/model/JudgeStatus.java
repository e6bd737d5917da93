package com.zendalor.domain.model;

/**
 * Where a player stands with the bench.
 *
 * @see Judge which carries this
 */
public enum JudgeStatus {

    /**
     * Applied for a seat but awaits appointment. No authority yet.
     */
    PENDING,

    /**
     * Sitting: may preside over and rule in cases.
     */
    ACTIVE,

    /**
     * Struck from the bench, with the removal order kept.
     */
    REMOVED;

    /**
     * True when the holder may preside and rule right now.
     *
     * @return {@code true} if this judge can preside
     */
    public boolean canPreside() {
        // Only ACTIVE presides. PENDING, REMOVED and any constant added later return false.
        return this == ACTIVE;
    }
}
