package com.zendalor.gui;

import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

/**
 * The canvas painted for {@link LawyerDirectoryViewModel}: a paged list of lawyers.
 *
 * <p>A click on a page control turns the page; a click on a lawyer's slot hands that lawyer to the
 * selection action.
 */
public final class LawyerDirectoryGui extends PaginatedGui {

  private final LawyerDirectoryViewModel model;
  /**
   * Receives the clicking player and the row under the slot; it runs only for a slot that holds a
   * lawyer.
   */
  private final BiConsumer<Player, LawyerDirectoryViewModel.LawyerRow> onSelect;

  /**
   * @param renderer the GUI text resolver, never {@code null}
   * @param locale the viewer's locale the canvas is rendered in, never {@code null}
   * @param model the directory to show, never {@code null}
   * @param onSelect the action run for a chosen lawyer, never {@code null}
   */
  public LawyerDirectoryGui(
      GuiRenderer renderer,
      Locale locale,
      LawyerDirectoryViewModel model,
      BiConsumer<Player, LawyerDirectoryViewModel.LawyerRow> onSelect) {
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
    // Page controls are checked first, so a control slot never reaches the selection action.
    if (handlePageClick(slot)) {
      return;
    }
    // The row is looked up for the page shown at click time; a slot with no lawyer runs nothing.
    model.at(slot, page()).ifPresent(row -> onSelect.accept(viewer, row));
  }
}
