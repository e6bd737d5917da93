package com.zendalor.service;

/** Why a payment service could not guarantee the movement of money. */
public enum EscrowFailure {

	/** No economy is available: escrow cannot run. */
	ECONOMY_UNAVAILABLE,

	/** The player cannot cover the amount. */
	INSUFFICIENT_FUNDS,

	/** The economy provider refused the withdrawal. */
	WITHDRAW_REJECTED,

	/** The economy provider refused the deposit. */
	DEPOSIT_REJECTED,

	/** The case, payment or escrow does not exist. */
	NOT_FOUND,

	/** The instruction contradicts the record's current state. */
	ILLEGAL_STATE,

	/** Money could not be accounted for; the record needs human review. */
	ORPHANED,

	/** The amount is not a valid positive sum. */
	INVALID_AMOUNT,
}
