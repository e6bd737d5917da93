package com.zendalor.gui;

import java.util.Objects;

/**
 * One question a wizard asks, named after the command node it fills.
 *
 * @param name the argument's node name
 * @param labelKey the catalog key its tile reads by
 * @param material the tile it stands on
 * @param picker how to take the answer
 * @param required {@code false} for arguments the command may go without
 */
public record WizardArgument(
    String name, String labelKey, String material, ArgumentPicker picker, boolean required) {

  public WizardArgument {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(labelKey, "labelKey");
    Objects.requireNonNull(material, "material");
    Objects.requireNonNull(picker, "picker");
    // The name is the key answers are stored under in WizardViewModel, so two arguments with the
    // same name share one answer; a blank name is refused.
    if (name.isBlank()) {
      throw new IllegalArgumentException("an argument must carry the name of the node it fills");
    }
  }

  public static WizardArgument required(
      String name, String labelKey, String material, ArgumentPicker picker) {
    return new WizardArgument(name, labelKey, material, picker, true);
  }

  public static WizardArgument optional(
      String name, String labelKey, String material, ArgumentPicker picker) {
    return new WizardArgument(name, labelKey, material, picker, false);
  }
}
