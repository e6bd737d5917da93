package com.zendalor.gui;

import java.util.Objects;

/** What a clicked slot in a {@link WizardGui} asked for. */
public sealed interface WizardChoice {

  /** Open the picker for one argument. */
  record Fill(WizardArgument argument) implements WizardChoice {
    /**
     * A Fill always names the argument to open; a null one is refused at construction.
     */
    public Fill {
      Objects.requireNonNull(argument, "argument");
    }
  }

  /** Submit what has been gathered. */
  record Run() implements WizardChoice {}

  /** Go back a screen. */
  record GoBack() implements WizardChoice {}

  /** Close without submitting. */
  record Dismiss() implements WizardChoice {}
}
