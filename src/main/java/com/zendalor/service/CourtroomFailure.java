package com.zendalor.service;

/**
 * Why a courtroom operation could not be carried out.
 */
public enum CourtroomFailure {

    /** The name is already used by another courtroom. */
    NAME_TAKEN,

    /** No such courtroom exists. */
    NOT_FOUND,

    /** The radius is not valid. */
    INVALID_RADIUS,

    /** The name was blank. */
    BLANK_NAME,

    /** The storage backend failed. */
    STORAGE_ERROR
}
