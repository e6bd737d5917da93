/*
 * Shows a ConfirmViewModel's three entries in an inventory whose title is rendered in the viewer's
 * locale. A click on the confirm slot or the cancel slot closes the inventory and then hands the
 * viewer to the matching callback. Clicks on any other slot, the prompt included, do nothing.
 */
package com.zendalor.gui;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

/** Drives {@link ConfirmViewModel} from one click. */
public final class ConfirmGui extends BccGui {

  private final ConfirmViewModel model;
  private final Consumer<Player> onConfirm;
  private final Consumer<Player> onCancel;

  public ConfirmGui(
      GuiRenderer renderer,
      Locale locale,
      ConfirmViewModel model,
      Consumer<Player> onConfirm,
      Consumer<Player> onCancel
  ) {
    super(renderer, locale);

    this.model = Objects.requireNonNull(model, "model");
    this.onConfirm = Objects.requireNonNull(onConfirm, "onConfirm");
    this.onCancel = Objects.requireNonNull(onCancel, "onCancel");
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

    // The inventory is closed before the callback runs, so a window the callback opens is not
    // closed straight after by this step.
    if (slot == model.confirmSlot()) {
      viewer.closeInventory();
      onConfirm.accept(viewer);
      return;
    }

    if (slot == model.cancelSlot()) {
      viewer.closeInventory();
      onCancel.accept(viewer);
    }
  }
}
