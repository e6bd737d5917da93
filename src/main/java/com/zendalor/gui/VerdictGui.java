/*
 * Backs the verdict panel with a VerdictViewModel, which supplies the title, size and entries to
 * draw. A click is turned back into one of two things: closing the panel, or a Verdict passed to
 * the callback together with the clicking player. The model is final, so the panel keeps one fixed
 * layout for its whole lifetime.
 */
package com.zendalor.gui;

import com.zendalor.domain.model.Verdict;

import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

/** The panel a verdict is chosen from: three verdict buttons beside the suggested assessment. */
public final class VerdictGui extends BccGui {

  private final VerdictViewModel model;
  private final BiConsumer<Player, Verdict> onVerdict;

  public VerdictGui(
      GuiRenderer renderer,
      Locale locale,
      VerdictViewModel model,
      BiConsumer<Player, Verdict> onVerdict) {
    super(renderer, locale);
    this.model = Objects.requireNonNull(model, "model");
    this.onVerdict = Objects.requireNonNull(onVerdict, "onVerdict");
  }

  @Override
  public Component title() {
    return renderer().render(locale(), model.title());
  }

  @Override
  public int size() {
    return model.size();
  }

  @Override
  public void render(Inventory target) {
    place(target, model.entries());
  }

  @Override
  public void onClick(int slot, ClickType click, Player viewer) {
    Objects.requireNonNull(click, "click");
    Objects.requireNonNull(viewer, "viewer");
    // The close slot is checked first and returns at once, so a close click never reaches
    // verdictAt or the callback.
    if (slot == model.closeSlot()) {
      viewer.closeInventory();
      return;
    }
    // Slots that hold no verdict button, such as the assessment tile or empty cells, give an empty
    // Optional and are ignored.
    model.verdictAt(slot).ifPresent(verdict -> onVerdict.accept(viewer, verdict));
  }
}
