package com.zendalor.domain.rules;

/** The result of a command that has nothing to return beyond having succeeded. */
public enum Unit {

    /** The single value. */
    INSTANCE
}
