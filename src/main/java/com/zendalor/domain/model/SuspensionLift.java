package com.zendalor.domain.model;

/**
 * Why a suspension came to an end.
 */
public enum SuspensionLift {

    /** The term served out. */
    EXPIRED,

    /** An appeal overturned it. */
    OVERTURNED
}
