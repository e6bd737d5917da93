package com.zendalor.service;

/** Every reason {@link AppealService} may refuse to open an appeal. */
public enum AppealFailure {

  /** The petitioner was never a party to the case. */
  NOT_A_PARTY,

  /** The case has not been closed, so there is nothing to appeal yet. */
  CASE_NOT_CLOSED,

  /** The case has already been appealed. */
  ALREADY_APPEALED,

  /** The window in which the original verdict could be appealed has closed. */
  WINDOW_EXPIRED,

  /** The petitioner is not the party the verdict went against. */
  NOT_THE_CONVICTED_PARTY,

  /** The verdict found nothing against the petitioner. */
  NO_ADVERSE_FINDING,

  /** The case does not exist. */
  CASE_NOT_FOUND,

  /** The appeal fee could not be taken from the appellant. */
  FEE_FAILED,

  /**
   * The server has no judge other than the one who decided the original case available to hear the
   * appeal.
   */
  NO_ALTERNATIVE_JUDGE,

  /** The persistence layer failed. */
  STORAGE_ERROR
}
