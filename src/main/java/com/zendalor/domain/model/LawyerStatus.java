package com.zendalor.domain.model;

/**
 * Where a player stands on the roll of advocates.
 *
 * @see Lawyer which carries this
 */
public enum LawyerStatus {

    /**
     * Applied, awaiting assessment.
     */
    PENDING,

    /**
     * On the roll: may take briefs.
     */
    ACTIVE,

    /**
     * Barred from practising for a term.
     */
    SUSPENDED,

    /**
     * Struck from the roll, with the disbarment record kept.
     */
    DISBARRED;

    /**
     * Whether this status entitles the holder to practise.
     *
     * @return {@code true} if this advocate is on the roll and may take briefs
     */
    public boolean canPractise() {
        // Only ACTIVE may practise; PENDING, SUSPENDED and DISBARRED all return false.
        return this == ACTIVE;
    }
}
