package com.zendalor.gui;

import com.zendalor.i18n.Placeholders;
import com.zendalor.util.Durations;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** A stepper laid out across three rows, its ladder stepping out from the value it is nudging. */
public record StepperViewModel(StepperKind kind, long value, long min, long max) {

  /** Three rows, so the ladder and the value can climb and fall on either side of the centre. */
  public static final int SIZE = 27;

  /** Down ladder to the left of the value, up ladder to the right, all on the middle row. */
  private static final int VALUE_SLOT = 13;

  /**
   * Ordered left to right, so slot 12 beside the value takes the smallest step and slot 9 the
   * largest.
   */
  private static final List<Integer> DOWN_SLOTS = List.of(9, 10, 11, 12);
  /**
   * Slot 14 beside the value takes the smallest step and slot 17 the largest.
   */
  private static final List<Integer> UP_SLOTS = List.of(14, 15, 16, 17);
  private static final int BACK_SLOT = 18;
  private static final int ACCEPT_SLOT = 22;
  private static final int TYPE_SLOT = 26;

  /** The step a click advances by; the up ladder grows left to right, so it shrinks the other way. */
  private static final List<Long> MONEY_STEPS = List.of(1L, 10L, 100L, 1000L);

  /**
   * Seconds, since span values go through Duration.ofSeconds: one minute, five minutes, half an
   * hour, an hour.
   */
  private static final List<Long> TIME_STEPS = List.of(60L, 300L, 1800L, 3600L);
  private static final List<Long> COUNT_STEPS = List.of(1L, 8L, 16L, 32L);

  /**
   * Rejects an inverted range and any value outside it, so every stepper stands inside its own
   * bounds; min equal to max is allowed and pins the value.
   */
  public StepperViewModel(StepperKind kind, long value, long min, long max) {
    Objects.requireNonNull(kind, "kind");
    if (min > max) {
      throw new IllegalArgumentException(
          "a counter cannot run from " + min + " down to " + max);
    }
    if (value < min || value > max) {
      throw new IllegalArgumentException(
          "a counter cannot stand at " + value + ", outside " + min + ".." + max);
    }
    this.kind = kind;
    this.value = value;
    this.min = min;
    this.max = max;
  }

  /** A stepper standing on the value its picker starts at. */
  public static StepperViewModel from(ArgumentPicker.Stepper picker) {
    Objects.requireNonNull(picker, "picker");
    return new StepperViewModel(picker.kind(), picker.start(), picker.min(), picker.max());
  }

  /** Move the value by {@code delta}, holding it inside the picker's bounds. */
  public StepperViewModel adjusted(long delta) {
    // Clamping rather than rejecting lets a large step stop at the edge: value 95, max 100, delta
    // 1000 gives 100.
    long moved = value + delta;
    long clamped = Math.max(min, Math.min(max, moved));
    return new StepperViewModel(kind, clamped, min, max);
  }

  public int size() {
    return SIZE;
  }

  public GuiText title(String titleKey) {
    return GuiText.of(titleKey);
  }

  /** The values a click shifts by, smallest first. */
  public List<Long> steps() {
    // Every kind gives four steps, one for each slot of a ladder.
    return switch (kind) {
      case AMOUNT -> MONEY_STEPS;
      case SPAN -> TIME_STEPS;
      case COUNT -> COUNT_STEPS;
    };
  }

  /** The bare token submitted to the command. */
  public String token() {
    // The command takes the span as a token while the tile shows it compactly; both read the value
    // as seconds.
    return switch (kind) {
      case AMOUNT, COUNT -> Long.toString(value);
      case SPAN -> Durations.formatToken(Duration.ofSeconds(value));
    };
  }

  /** How the value reads on the centre tile. */
  public String display() {
    return switch (kind) {
      case AMOUNT, COUNT -> Long.toString(value);
      case SPAN -> Durations.formatCompact(Duration.ofSeconds(value));
    };
  }

  public List<GuiEntry> entries() {
    List<GuiEntry> items = new ArrayList<>();
    List<Long> steps = steps();
    // Smallest step first; the down ladder is filled mirrored so both ladders grow outward from
    // the value.
    for (int index = 0; index < steps.size(); index++) {
      long step = steps.get(index);
      items.add(
          GuiEntry.of(
              DOWN_SLOTS.get(steps.size() - 1 - index),
              "RED_DYE",
              GuiText.of("gui.stepper.down", Placeholders.of("step", labelFor(step)))));
      items.add(
          GuiEntry.of(
              UP_SLOTS.get(index),
              "LIME_DYE",
              GuiText.of("gui.stepper.up", Placeholders.of("step", labelFor(step)))));
    }
    items.add(
        GuiEntry.of(
            VALUE_SLOT,
            materialFor(),
            GuiText.of("gui.stepper.value", Placeholders.of("value", display()))));
    items.add(GuiEntry.of(BACK_SLOT, "ARROW", GuiText.of("gui.item.back")));
    items.add(GuiEntry.of(ACCEPT_SLOT, "LIME_DYE", GuiText.of("gui.stepper.accept")));
    items.add(GuiEntry.of(TYPE_SLOT, "WRITABLE_BOOK", GuiText.of("gui.stepper.type-exact")));
    return List.copyOf(items);
  }

  /** Read a clicked slot back into what it asked for, or empty if it is one of the dead tiles. */
  public Optional<StepperChoice> choiceAt(int slot) {
    if (slot == ACCEPT_SLOT) {
      return Optional.of(new StepperChoice.Accept());
    }
    if (slot == BACK_SLOT) {
      return Optional.of(new StepperChoice.GoBack());
    }
    if (slot == TYPE_SLOT) {
      return Optional.of(new StepperChoice.TypeIt());
    }
    List<Long> steps = steps();
    // The size guards leave ladder slots beyond a shorter step list as dead tiles.
    int up = UP_SLOTS.indexOf(slot);
    if (up >= 0 && up < steps.size()) {
      return Optional.of(new StepperChoice.Adjust(steps.get(up)));
    }
    int down = DOWN_SLOTS.indexOf(slot);
    if (down >= 0 && down < steps.size()) {
      // Mirrors the layout in entries: slot 9 gives the largest step negated, slot 12 the
      // smallest.
      return Optional.of(new StepperChoice.Adjust(-steps.get(steps.size() - 1 - down)));
    }
    return Optional.empty();
  }

  private String labelFor(long step) {
    // Span steps are labelled as durations, the others as plain numbers.
    return kind == StepperKind.SPAN
        ? Durations.formatCompact(Duration.ofSeconds(step))
        : Long.toString(step);
  }

  private String materialFor() {
    return switch (kind) {
      case AMOUNT -> "GOLD_INGOT";
      case SPAN -> "CLOCK";
      case COUNT -> "CHEST";
    };
  }
}
