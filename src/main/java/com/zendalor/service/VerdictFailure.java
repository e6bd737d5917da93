package com.zendalor.service;

/**
 * Why a ruling could not be delivered.
 */
public enum VerdictFailure {

  /** No such case. */
  CASE_NOT_FOUND,

  /** Only the assigned judge may rule. */
  NOT_THE_JUDGE,

  /** The case is not ready for a ruling. */
  CASE_NOT_READY,

  /** A ruling has already been entered on this case. */
  ALREADY_DECIDED,

  /** A penalty amount lay outside its configured bounds. */
  PENALTY_OUT_OF_BOUNDS,

  /** A penalty was sought on a verdict that acquits. */
  PENALTY_ON_ACQUITTAL,

  /** The economy backend refused or failed. */
  ECONOMY_FAILED,

  /** Storage failed unexpectedly. */
  STORAGE_ERROR
}
