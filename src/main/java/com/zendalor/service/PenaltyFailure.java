package com.zendalor.service;

/**
 * Why a fine was not levied.
 */
public enum PenaltyFailure {

  /** No economy is available. */
  ECONOMY_UNAVAILABLE,

  /** The player's balance did not cover the fine. */
  INSUFFICIENT_FUNDS,

  /** The economy refused the withdrawal. */
  WITHDRAW_REJECTED,

  /** The economy refused the deposit. */
  DEPOSIT_REJECTED,

  /** The outcome of the transfer could not be determined. */
  ORPHANED,

  /** The amount is not a valid sum of money. */
  INVALID_AMOUNT,

  /** Storage failed. */
  STORAGE_ERROR
}
