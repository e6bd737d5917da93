package com.zendalor.domain.model;

/**
 * How the judge ruled on an objection.
 */
public enum ObjectionResolution {
    /**
     * Either value, once set on an Objection, ends isPending.
     */
    SUSTAINED,
    OVERRULED
}
