package com.zendalor.domain.model;

/**
 * Where a tracked balance move currently stands.
 *
 * <p>{@link #RELEASED}, {@link #REFUNDED} and {@link #ABORTED} are terminal;
 * {@link #NEEDS_REVIEW} parks money that needs an operator.
 */
public enum EscrowState {

    /** Reserved; the money has not moved yet. */
    RESERVED,

    /** The money is held. */
    HELD,

    /** Paying out to the payee. */
    RELEASING,

    /** Paid out. Terminal. */
    RELEASED,

    /** Returning the held amount to the payer. */
    REFUNDING,

    /** Returned to the payer. Terminal. */
    REFUNDED,

    /** Abandoned. Terminal. */
    ABORTED,

    /** Funds neither paid out nor returned, and no automated transition remains. */
    NEEDS_REVIEW;

    /** @return {@code true} once this move has reached a terminal state */
    public boolean isTerminal() {
        // NEEDS_REVIEW is neither terminal nor counted by holdsMoney(), so neither check alone
        // finds parked funds.
        return this == RELEASED || this == REFUNDED || this == ABORTED;
    }

    /** @return {@code true} while the amount is held by this move */
    public boolean holdsMoney() {
        // RESERVED does not count as holding money yet. RELEASING and REFUNDING still do until
        // they reach their terminal state.
        return this == HELD || this == RELEASING || this == REFUNDING;
    }
}
