package com.zendalor.gui;

import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

/**
 * The canvas painted for {@link JudgeRollViewModel}: the roll of judges.
 *
 * <p>The only thing a click here does is paging.
 */
public final class JudgeRollGui extends PaginatedGui {

  private final JudgeRollViewModel model;

  /**
   * @param renderer the GUI text resolver, never {@code null}
   * @param locale the viewer's locale the canvas is rendered in, never {@code null}
   * @param model the roll to show, never {@code null}
   */
  public JudgeRollGui(GuiRenderer renderer, Locale locale, JudgeRollViewModel model) {
    super(renderer, locale);
    this.model = Objects.requireNonNull(model, "model");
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
    // The pager scrolls by the model's page size, so paging and the entries drawn agree on where a
    // page starts.
    return model.pageSizeOnScreen();
  }

  @Override
  public int totalItems() {
    return model.totalItems();
  }

  @Override
  public void render(Inventory target) {
    // Repainted from the model for whichever page is current; the model supplies both the judges
    // and the page controls.
    place(target, model.entries(page()));
  }

  @Override
  public void onClick(int slot, ClickType click, Player viewer) {
    Objects.requireNonNull(click, "click");
    Objects.requireNonNull(viewer, "viewer");
    // Whether a page control was hit is ignored. The roll has no selection, so a click on any
    // other slot does nothing.
    handlePageClick(slot);
  }
}
