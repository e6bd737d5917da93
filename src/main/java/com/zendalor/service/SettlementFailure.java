package com.zendalor.service;

/**
 * Why a settlement step could not be taken.
 */
public enum SettlementFailure {

  /** No such case. */
  CASE_NOT_FOUND,

  /** Only a party may settle. */
  NOT_A_PARTY,

  /** The case is too far along to settle. */
  CASE_TOO_LATE,

  /** A settlement is already live. */
  ALREADY_LIVE,

  /** No such settlement. */
  NOT_FOUND,

  /** Only the side that made the proposal may do this. */
  NOT_THE_PROPOSER,

  /** Only the side being offered may do this. */
  NOT_THE_OTHER_PARTY,

  /** Only the judge may do this. */
  NOT_THE_JUDGE,

  /** The case has no judge assigned. */
  NO_JUDGE_ASSIGNED,

  /** The settlement is not in a state that allows this. */
  WRONG_STATE,

  /** A deal with nothing in it is not a deal. */
  NOTHING_OFFERED,

  /** A money term was not a valid amount. */
  INVALID_AMOUNT,

  /** A term was not valid. */
  INVALID_TERM,

  /** An item term had an invalid count. */
  INVALID_COUNT,

  /** This term has already been set. */
  TERM_ALREADY_SET,

  /** Not enough of the offered items were held. */
  NOT_ENOUGH_ITEMS,

  /** The property offered already belongs to the party receiving it. */
  PROPERTY_IS_THE_PARTYS,

  /** No reason was supplied for an act that requires one. */
  BLANK_REASON,

  /** Money could not be escrowed for payment. */
  ESCROW_FAILED,

  /** Storage failed unexpectedly. */
  STORAGE_ERROR
}
