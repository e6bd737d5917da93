package com.zendalor.api;

/**
 * Why a public-API call did not go through.
 */
public enum ApiFailure {

    /** No such player, online or otherwise known to the server. */
    UNKNOWN_PLAYER,
    /** Someone tried to sue themselves. */
    SELF_LITIGATION,
    /** The named offence is not on the charge sheet. */
    UNKNOWN_CHARGE,
    /** The civil claim was missing or non-positive. */
    INVALID_CLAIM,
    /** A pre-filing event cancelled the operation. */
    CANCELLED,
    /** The per-player open-case limit has been reached. */
    CASE_LIMIT_REACHED,
    /** The defendant cannot pay what the court would order. */
    INSUFFICIENT_FUNDS,
    /** The caller lacks the authority for the operation. */
    NOT_PERMITTED,
    /** The entity is not in a state that permits the operation. */
    ILLEGAL_STATE,
    /** Persistence or schema failure. */
    STORAGE_FAILURE,
    /** Plugin is disabled or still starting up. */
    PLUGIN_UNAVAILABLE,
    /** Unexpected failure. */
    INTERNAL_ERROR
}
