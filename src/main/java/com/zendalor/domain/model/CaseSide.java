package com.zendalor.domain.model;

/**
 * The two sides of a hearing: the party bringing it and the party answering it.
 */
public enum CaseSide {

    /** The party that brought the case: the plaintiff of a civil claim, the prosecution of a penal one. */
    PROSECUTION,

    /** The party answering the claim or charge. */
    DEFENSE;

    /** The side facing this one. */
    public CaseSide opposite() {
        // Applying opposite() twice returns the original side.
        return this == PROSECUTION ? DEFENSE : PROSECUTION;
    }
}
