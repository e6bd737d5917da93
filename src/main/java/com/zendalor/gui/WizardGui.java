package com.zendalor.gui;

import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

/**
 * The panel a command wizard lives in: one tile per question, with what has been answered filled
 * in.
 *
 * <p>The model is swapped in place after each answer and the panel redrawn, rather than opened a
 * second time.
 */
public final class WizardGui extends BccGui {

  private final BiConsumer<Player, WizardChoice> onChoice;
  private WizardViewModel model;
  /**
   * Set by the first claimRun and never cleared, not even when update swaps the model.
   */
  private boolean spent;

  public WizardGui(
      GuiRenderer renderer,
      Locale locale,
      WizardViewModel model,
      BiConsumer<Player, WizardChoice> onChoice) {
    super(renderer, locale);
    this.model = Objects.requireNonNull(model, "model");
    this.onChoice = Objects.requireNonNull(onChoice, "onChoice");
  }

  public WizardViewModel model() {
    return model;
  }

  /** Swap in a new picture of the same wizard and redraw. */
  public void update(WizardViewModel updated) {
    // Later clicks are read against the new model, since onClick asks the current one for the
    // slot.
    model = Objects.requireNonNull(updated, "updated");
    refresh();
  }

  /**
   * Claim the right to run this wizard, so that only one of several Run clicks counts.
   *
   * @return {@code true} only for the first caller
   */
  public boolean claimRun() {
    if (spent) {
      return false;
    }
    spent = true;
    return true;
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
    // Slots the model maps to nothing are ignored; Run clicks reach onChoice every time, and
    // claimRun is what limits them to one run.
    model.choiceAt(slot).ifPresent(choice -> onChoice.accept(viewer, choice));
  }
}
