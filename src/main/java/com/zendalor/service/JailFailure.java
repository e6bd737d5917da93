package com.zendalor.service;

/**
 * Why a jail operation could not be carried out, so a caller can report the cause rather than forwarding an exception to the player.
 */
public enum JailFailure {
    /**
     * Callers map these to player-facing messages instead of exception text.
     */
    NO_FREE_CELL,
    ALREADY_JAILED,
    NOT_JAILED,
    TELEPORT_FAILED,
    VETOED,
    INVALID_TERM,
    STORAGE_ERROR
}
