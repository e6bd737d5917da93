package com.zendalor.domain.rules;

/** Why a proposed {@link com.zendalor.domain.model.Penalty} falls outside the bounds. */
public enum PenaltyViolation {
    /**
     * Listed in the same order validate checks them.
     */
    FINE_TOO_LOW,
    FINE_TOO_HIGH,
    JAIL_TOO_SHORT,
    JAIL_TOO_LONG
}
