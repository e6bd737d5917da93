package com.zendalor.service;

/**
 * Why the court did not do what was asked.
 *
 * <p>The error value of {@code Result<CourtCase, CaseFailure>}.
 */
public enum CaseFailure {

    /** The case does not exist. */
    NOT_FOUND,
    /** This state cannot become that one. */
    ILLEGAL_TRANSITION,
    /** Judgment was asked of somebody who is not the judge. */
    NOT_THE_JUDGE,
    /** Somebody who is not named on the case tried to act on it. */
    NOT_A_PARTY,
    /** Somebody other than the one who opened the case tried to withdraw it. */
    NOT_THE_OPENER,
    /** The case is past the point where it can be withdrawn. */
    HEARING_UNDER_WAY,
    /** A court was asked to do something without an explanation attached. */
    BLANK_REASON,
    /** The case was already over. */
    ALREADY_CLOSED,
    /** The charge is not known. */
    UNKNOWN_CHARGE,
    /** The amount was missing, negative, or not a number. */
    INVALID_AMOUNT,
    /** A player tried to sue themselves. */
    CANNOT_SUE_SELF,
    /** The action was vetoed. */
    VETOED,
    /** The judge is a party to the case, which makes judgment impossible. */
    JUDGE_IS_A_PARTY,
    /** Storage failed. */
    STORAGE_ERROR
}
