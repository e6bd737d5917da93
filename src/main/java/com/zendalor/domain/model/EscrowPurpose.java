package com.zendalor.domain.model;

/**
 * What a balance change is being held against.
 */
public enum EscrowPurpose {

    /** A retainer paid to another player. */
    RETAINER,

    /** The fee for a lawyer's licence; credits no player. */
    LICENSE_FEE,

    /** The fee for an appeal; credits no player. */
    APPEAL_FEE,

    /** A settlement paid to another player. */
    SETTLEMENT;

    /** @return {@code true} when this purpose credits a player */
    public boolean hasPayee() {
        // The switch is exhaustive with no default, so a new purpose will not compile here until
        // it is classified.
        return switch (this) {
            case RETAINER, SETTLEMENT ->
                true;
            case LICENSE_FEE, APPEAL_FEE ->
                false;
        };
    }
}
