package com.zendalor.domain.model;

/**
 * How an appeal ends.
 */
public enum AppealOutcome {

    /** The original verdict stood. */
    UPHELD,

    /** The original verdict was overturned. */
    OVERTURNED
}
