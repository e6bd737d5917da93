package com.zendalor.domain.rules;

/**
 * Why an appeal may not be brought.
 */
public enum AppealDenial {

    /** The requester was never a party to the case. */
    NOT_A_PARTY,

    /** The judgment under appeal has not yet been reached. */
    CASE_NOT_CLOSED,

    /** The case has already been appealed. */
    ALREADY_APPEALED,

    /** The window after the verdict has closed. */
    WINDOW_EXPIRED,

    /** The appellant was not the party adversely found. */
    NOT_THE_CONVICTED_PARTY,

    /** The verdict was a mistrial; no party stood to be found at fault. */
    NO_ADVERSE_FINDING
}
