package com.zendalor.gui;

import java.util.List;
import java.util.Objects;

/**
 * A single item to place: where it goes, what it is made of, and what it reads.
 *
 * @param slot where it sits.
 * @param material its material, by name.
 * @param name what it reads.
 * @param lore the description beneath it.
 */
public record GuiEntry(int slot, String material, GuiText name, List<GuiText> lore) {

  public GuiEntry {
    Objects.requireNonNull(material, "material");
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(lore, "lore");

    // Only negative slots are rejected. Whether a slot fits the window depends on the window's
    // size.
    if (slot < 0) {
      throw new IllegalArgumentException("a slot cannot be negative, was " + slot);
    }

    // The lore is copied, and List.copyOf throws on a null line.
    lore = List.copyOf(lore);
  }

  /** An entry with nothing beside its name. */
  public static GuiEntry of(int slot, String material, GuiText name) {
    return new GuiEntry(slot, material, name, List.of());
  }
}
