package com.zendalor.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * A window items are deposited into. The first five rows take items; the last row
 * is furniture and takes nothing.
 */
public record DepositViewModel() {

  /** Five rows of storage plus the furniture row. */
  public static final int SIZE = 54;

  /** Where the furniture starts. */
  public static final int FURNITURE_FROM = 45;

  /**
   * Slot 53 is the last of the six rows (0 to 53), and slot 45 is the first slot of the last row.
   */
  private static final int CONFIRM_SLOT = 53;

  /**
   * The hint shares slot 45 with FURNITURE_FROM, so it is the first piece of furniture.
   */
  private static final int HINT_SLOT = 45;

  public int size() {
    return SIZE;
  }

  public int confirmSlot() {
    return CONFIRM_SLOT;
  }

  public boolean isDepositSlot(int slot) {
    // Only slots 0 to 44 take items. Negative slots and slots 45 and above do not.
    return slot >= 0 && slot < FURNITURE_FROM;
  }

  /**
   * The storage slots in display order. It excludes furniture by construction, so a
   * caller cannot read the buttons back as though they were an item.
   */
  public List<Integer> depositSlots() {
    var slots = new ArrayList<Integer>(FURNITURE_FROM);

    for (int slot = 0; slot < FURNITURE_FROM; slot++) {
      slots.add(slot);
    }

    return List.copyOf(slots);
  }

  public GuiText title() {
    return GuiText.of("gui.title.deposit");
  }

  public List<GuiEntry> entries() {
    var entries = new ArrayList<GuiEntry>();

    entries.add(GuiEntry.of(HINT_SLOT, "PAPER", GuiText.of("gui.item.deposit-hint")));

    // The filler covers slots 46 to 52, seven panes between the hint and the confirm button.
    for (int slot = HINT_SLOT + 1; slot < SIZE - 1; slot++) {
      entries.add(GuiEntry.of(slot, "GRAY_STAINED_GLASS_PANE", GuiText.of("gui.item.filler")));
    }

    entries.add(GuiEntry.of(CONFIRM_SLOT, "LIME_DYE", GuiText.of("gui.item.deposit-confirm")));

    return List.copyOf(entries);
  }
}
