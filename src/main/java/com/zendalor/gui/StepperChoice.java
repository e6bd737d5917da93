package com.zendalor.gui;

/** What one click on the stepper means. */
public sealed interface StepperChoice
        permits StepperChoice.Adjust, StepperChoice.Accept, StepperChoice.TypeIt, StepperChoice.GoBack {

    /**
     * Move the value by one button's worth.
     *
     * @param delta units to add
     */
    record Adjust(long delta) implements StepperChoice {
    }

    /** Keep the value exactly as it stands. */
    record Accept() implements StepperChoice {
    }

    /** Type the value instead. */
    record TypeIt() implements StepperChoice {
    }

    /** Go back. */
    record GoBack() implements StepperChoice {
    }
}
