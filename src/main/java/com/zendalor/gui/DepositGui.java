package com.zendalor.gui;

import com.zendalor.platform.ItemHandover;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * An open inventory into which a player puts items to deposit.
 *
 * <p>On confirmation the view reports what is in the window to the caller; closing
 * it before confirming hands the items back to the player.
 *
 * @see DepositViewModel
 */
public final class DepositGui extends BccGui {

  /** Called with what the window held when the player confirmed it. */
  @FunctionalInterface
  public interface Deposited {
    void accept(DepositGui gui, Player viewer, List<ItemStack> items);
  }

  private final DepositViewModel model;
  private final Deposited onConfirm;

  /**
   * Set once the player confirmed, so a second click cannot submit the same window
   * twice.
   */
  private boolean pending;

  /** True once the contents have been taken. */
  private boolean settled;

  public DepositGui(GuiRenderer renderer, Locale locale, DepositViewModel model, Deposited onConfirm) {
    super(renderer, locale);

    this.model = Objects.requireNonNull(model, "model");
    this.onConfirm = Objects.requireNonNull(onConfirm, "onConfirm");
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
  public boolean acceptsItems() {
    // Items can be moved in only before confirmation and before the deposit is taken.
    return !pending && !settled;
  }

  @Override
  public boolean isDepositSlot(int slot) {
    return model.isDepositSlot(slot);
  }

  @Override
  public void onClick(int slot, ClickType click, Player viewer) {
    Objects.requireNonNull(click, "click");
    Objects.requireNonNull(viewer, "viewer");

    // pending is set before calling out, so a second click while the caller is still deciding
    // submits nothing.
    if (slot == model.confirmSlot() && !pending && !settled) {
      pending = true;

      // The caller gets clones. The window keeps the real items until taken() or giveBack() is
      // called.
      onConfirm.accept(this, viewer, contents());
    }
  }

  @Override
  public void onClose(Player viewer) {
    Objects.requireNonNull(viewer, "viewer");

    // Once confirmed or settled, closing returns nothing. The items stay until the caller calls
    // taken() or giveBack().
    if (pending || settled) {
      return;
    }

    giveBack(viewer);
  }

  /**
   * What is in the storage area right now: every stack, cloned, in slot order.
   * Furniture is excluded, because only storage slots are read.
   */
  public List<ItemStack> contents() {
    var found = new ArrayList<ItemStack>();

    var window = inventory();

    for (int slot : model.depositSlots()) {
      ItemStack stack = window.getItem(slot);

      // Null and air slots are skipped, so an empty window yields an empty list.
      if (stack != null && !stack.getType().isAir()) {
        found.add(stack.clone());
      }
    }

    return List.copyOf(found);
  }

  /**
   * The deposit was accepted, so the window is emptied without anything being
   * returned.
   */
  public void taken() {
    // settled is never cleared, so later clicks and closes neither submit nor return anything.
    settled = true;
    pending = false;

    empty();
  }

  /**
   * Returns whatever is still in the storage area to the player and empties it.
   */
  public void giveBack(Player viewer) {
    Objects.requireNonNull(viewer, "viewer");

    // Clearing pending lets the player put items in and confirm again.
    pending = false;

    // The contents are read before the window is emptied. Emptying first would hand back nothing.
    var owed = contents();

    empty();

    ItemHandover.give(viewer, owed);
  }

  public boolean isSettled() {
    return settled;
  }

  public boolean isPending() {
    return pending;
  }

  private void empty() {
    var window = inventory();

    for (int slot : model.depositSlots()) {
      window.setItem(slot, null);
    }
  }
}
