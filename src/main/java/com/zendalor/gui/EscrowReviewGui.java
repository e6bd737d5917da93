/*
 * Shows one page of escrow rows from an EscrowReviewViewModel, with the current page tracked by
 * PaginatedGui. Each render asks the model for the entries and controls of page(). A click first
 * goes to the page controls, and otherwise is turned into the row under that slot on the current
 * page. A matching row is passed to onSelect together with the viewer.
 */
package com.zendalor.gui;

import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

/** Drives {@link EscrowReviewViewModel} from one click. */
public final class EscrowReviewGui extends PaginatedGui {

  private final EscrowReviewViewModel model;
  private final BiConsumer<Player, EscrowReviewViewModel.EscrowRow> onSelect;

  public EscrowReviewGui(
      GuiRenderer renderer,
      Locale locale,
      EscrowReviewViewModel model,
      BiConsumer<Player, EscrowReviewViewModel.EscrowRow> onSelect
  ) {
    super(renderer, locale);

    this.model = Objects.requireNonNull(model, "model");
    this.onSelect = Objects.requireNonNull(onSelect, "onSelect");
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
  public int pageSize() {
    return model.pageSize();
  }

  @Override
  public int totalItems() {
    return model.totalItems();
  }

  @Override
  public void render(Inventory target) {
    place(target, model.entries(page()));
  }

  @Override
  public void onClick(int slot, ClickType click, Player viewer) {
    Objects.requireNonNull(click, "click");
    Objects.requireNonNull(viewer, "viewer");

    // Navigation clicks are handled here first, so they never reach the row lookup below.
    if (handlePageClick(slot)) {
      return;
    }

    // at gives nothing for a slot outside the page area or past the last row, for example slot 7
    // on a page that shows five rows, so empty slots never call onSelect.
    model.at(slot, page()).ifPresent(row -> onSelect.accept(viewer, row));
  }
}
