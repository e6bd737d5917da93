package com.zendalor.service;

/**
 * Reasons a retainer request can be rejected.
 */
public enum RetainerFailure {
    /** The case id addresses no case. */
    CASE_NOT_FOUND,
    /** The case is closed. */
    CASE_CLOSED,
    /** The client is not a party to the case. */
    NOT_A_PARTY,
    /** No such lawyer exists. */
    LAWYER_NOT_FOUND,
    /** The lawyer is not active. */
    LAWYER_NOT_ACTIVE,
    /** A lawyer cannot retain themselves. */
    CANNOT_RETAIN_SELF,
    /** Counsel is already instructed. */
    COUNSEL_INSTRUCTED,
    /** The lawyer is already retained. */
    ALREADY_RETAINED,
    /** The side is already full. */
    SIDE_FULL,
    /** The escrow could not be charged. */
    ESCROW_FAILED,
    /** Persistence failed. */
    STORAGE_ERROR
}
