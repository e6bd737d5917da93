/*
 * Holds an immutable snapshot of a command wizard: the ordered questions, the tokens answered so
 * far keyed by argument name, and whether a back button shows. Answers go in through with and come
 * out through without. Both return a new model and leave this one unchanged, so the caller swaps
 * the result in and redraws. entries lays the questions onto fixed tiles in argument order, and
 * choiceAt reverses that mapping by index, so both must keep using the same slot list. Only
 * required arguments decide whether the wizard can run.
 */
package com.zendalor.gui;

import com.zendalor.i18n.Placeholders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The tile grid a command is built from: one tile per question, each showing what has been
 * answered so far, laid out in the order the arguments are given.
 */
public record WizardViewModel(
    String titleKey,
    List<WizardArgument> arguments,
    Map<String, String> values,
    boolean hasBack) {

  public static final int SIZE = 54;

  /** Two rows of seven, left to right and top to bottom. */
  private static final List<Integer> ARGUMENT_SLOTS =
      List.of(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25);

  /** Build the command from what has been gathered; shown red until every required question is answered. */
  private static final int RUN_SLOT = 49;

  private static final int BACK_SLOT = 45;
  private static final int CLOSE_SLOT = 53;

  public WizardViewModel {
    Objects.requireNonNull(titleKey, "titleKey");
    Objects.requireNonNull(arguments, "arguments");
    Objects.requireNonNull(values, "values");
    // More than fourteen arguments would leave questions with no tile, so construction fails
    // instead.
    if (arguments.size() > ARGUMENT_SLOTS.size()) {
      throw new IllegalArgumentException(
          "a wizard has room for "
              + ARGUMENT_SLOTS.size()
              + " questions, was given "
              + arguments.size());
    }
    // Copying makes the record immutable, and List.copyOf and Map.copyOf also throw on null
    // elements, keys or values.
    arguments = List.copyOf(arguments);
    values = Map.copyOf(values);
  }

  /** A wizard nothing has been answered into yet. */
  public static WizardViewModel blank(
      String titleKey, List<WizardArgument> arguments, boolean hasBack) {
    return new WizardViewModel(titleKey, arguments, Map.of(), hasBack);
  }

  /** Record one answer as the token for the named argument. */
  public WizardViewModel with(String name, String token) {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(token, "token");
    // A mutable copy is needed because values is unmodifiable; put replaces any earlier answer for
    // the same name.
    Map<String, String> updated = new LinkedHashMap<>(values);
    updated.put(name, token);
    return new WizardViewModel(titleKey, arguments, updated, hasBack);
  }

  /** Take one answer back. */
  public WizardViewModel without(String name) {
    Objects.requireNonNull(name, "name");
    Map<String, String> updated = new LinkedHashMap<>(values);
    // Removing a name that has no answer still yields a new, equal model.
    updated.remove(name);
    return new WizardViewModel(titleKey, arguments, updated, hasBack);
  }

  public Optional<String> valueOf(String name) {
    Objects.requireNonNull(name, "name");
    return Optional.ofNullable(values.get(name));
  }

  /** Whether every required question has been answered. */
  public boolean isRunnable() {
    return firstUnanswered().isEmpty();
  }

  public Optional<WizardArgument> firstUnanswered() {
    for (WizardArgument argument : arguments) {
      // Arguments are checked in declared order, so the earliest missing required one is reported.
      // A wizard with no required arguments is runnable at once.
      if (argument.required() && valueOf(argument.name()).isEmpty()) {
        return Optional.of(argument);
      }
    }
    return Optional.empty();
  }

  public int size() {
    return SIZE;
  }

  public GuiText title() {
    return GuiText.of(titleKey);
  }

  public List<GuiEntry> entries() {
    // Capacity is one tile per argument plus the run, back and close tiles.
    List<GuiEntry> items = new ArrayList<>(arguments.size() + 3);
    for (int index = 0; index < arguments.size(); index++) {
      items.add(questionAt(ARGUMENT_SLOTS.get(index), arguments.get(index)));
    }
    items.add(runButton());
    if (hasBack) {
      items.add(GuiEntry.of(BACK_SLOT, "ARROW", GuiText.of("gui.item.back")));
    }
    items.add(GuiEntry.of(CLOSE_SLOT, "BARRIER", GuiText.of("gui.menu.close")));
    return List.copyOf(items);
  }

  public Optional<WizardChoice> choiceAt(int slot) {
    if (slot == RUN_SLOT) {
      return Optional.of(new WizardChoice.Run());
    }
    if (slot == CLOSE_SLOT) {
      return Optional.of(new WizardChoice.Dismiss());
    }
    // Without hasBack, nothing is drawn at slot 45, and a click there falls through to empty
    // because 45 is not an argument slot.
    if (slot == BACK_SLOT && hasBack) {
      return Optional.of(new WizardChoice.GoBack());
    }
    int index = ARGUMENT_SLOTS.indexOf(slot);
    // The slot's position in the list picks the argument: slot 19 is index 7, the eighth argument.
    // Tiles past the argument count return empty.
    if (index >= 0 && index < arguments.size()) {
      return Optional.of(new WizardChoice.Fill(arguments.get(index)));
    }
    return Optional.empty();
  }

  private GuiEntry questionAt(int slot, WizardArgument argument) {
    List<GuiText> lore = new ArrayList<>(3);
    // The lore reads in this order: the answer or unset, then required or optional, then a click
    // hint.
    lore.add(
        valueOf(argument.name())
            .map(
                answer ->
                    GuiText.of(
                        "gui.wizard.value", Placeholders.of("value", answer)))
            .orElseGet(() -> GuiText.of("gui.wizard.unset")));
    lore.add(
        GuiText.of(
            argument.required() ? "gui.wizard.required" : "gui.wizard.optional"));
    lore.add(GuiText.of("gui.wizard.click-hint"));
    return new GuiEntry(slot, argument.material(), GuiText.of(argument.labelKey()), lore);
  }

  private GuiEntry runButton() {
    // If something is missing, the button is red and names the first missing argument's label key
    // as nested text. Otherwise it is lime and its lore repeats the title.
    return firstUnanswered()
        .map(
            missing ->
                new GuiEntry(
                    RUN_SLOT,
                    "RED_DYE",
                    GuiText.of("gui.wizard.run"),
                    List.of(
                        GuiText.of("gui.wizard.run-blocked")
                            .withNested("argument", missing.labelKey()))))
        .orElseGet(
            () ->
                new GuiEntry(
                    RUN_SLOT,
                    "LIME_DYE",
                    GuiText.of("gui.wizard.run"),
                    List.of(GuiText.of(titleKey))));
  }
}
