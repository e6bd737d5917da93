package com.zendalor.gui;

/** What kind of number a stepper adjusts. */
public enum StepperKind {

    /** A money amount. */
    AMOUNT,

    /** A span of time. */
    SPAN,

    /** A bare count. */
    COUNT;
}
