package com.zendalor.service;

/**
 * Why a registry operation on the roll of lawyers was refused. A plain vocabulary, not messages.
 */
public enum LawyerFailure {

    /** The player already has a pending application. */
    ALREADY_APPLIED,

    /** The player already holds a licence. */
    ALREADY_LICENSED,

    /** The roll has no record of the named player. */
    NOT_FOUND,

    /** The operation needs a pending application, and found something else. */
    NOT_PENDING,

    /** The proposed specialization is not one the configuration declares. */
    UNKNOWN_SPECIALIZATION,

    /** The proposed fee was invalid. */
    INVALID_FEE,

    /** The lawyer is already disbarred. */
    ALREADY_DISBARRED,

    /** A reason was required and was blank. */
    BLANK_REASON,

    /** The fee could not be held in escrow. */
    ESCROW_FAILED,

    /** The roll could not be read or written; the detail is in the log. */
    STORAGE_ERROR
}
