package com.zendalor.service;

/**
 * Every way a hearing action can be refused.
 */
public enum HearingFailure {

    /** No such case. */
    CASE_NOT_FOUND,

    /** Nobody is on the bench for it. */
    NO_JUDGE_ASSIGNED,

    NO_COURTROOM,

    NO_FREE_COURTROOM,

    COURTROOM_NOT_FOUND,

    /** Somebody else's hearing is already in this courtroom. */
    COURTROOM_IN_USE,

    /** He is already attending this session. */
    ALREADY_IN_SESSION,

    /** He is not attending this session at all. */
    NOT_IN_SESSION,

    CASE_NOT_READY,

    TELEPORT_FAILED,

    STORAGE_ERROR
}
