package com.zendalor.service;

/** Why a judge operation could not be carried out. */
public enum JudgeFailure {

  ALREADY_APPLIED,

  ALREADY_APPOINTED,

  ALREADY_REMOVED,

  NOT_FOUND,

  NOT_APPOINTED,

  /**
   * The operation needs a reason, and the one given was blank.
   */
  BLANK_REASON,

  /** Something in storage failed. */
  STORAGE_ERROR
}
