/*
 * Screen that shows a CaseListViewModel, either the cause list or the docket, as a paged chest and
 * passes the clicked CaseRow to onSelect. Everything it draws comes from the model for the current
 * page(). Clicks on paging controls are consumed first, and any other slot is looked up on the
 * current page, with empty slots ignored. What selecting a row does is left entirely to the
 * callback, which lets the same screen serve both listings.
 */
package com.zendalor.gui;

import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

/** Listado paginado de causas: la cause list y el docket. */
public final class CaseListGui extends PaginatedGui {

    private final CaseListViewModel model;
    private final BiConsumer<Player, CaseListViewModel.CaseRow> onSelect;

    public CaseListGui(
            GuiRenderer renderer,
            Locale locale,
            CaseListViewModel model,
            BiConsumer<Player, CaseListViewModel.CaseRow> onSelect) {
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
        return model.pageSizeOnScreen();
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
        if (handlePageClick(slot)) {
            return;
        }
        model.at(slot, page()).ifPresent(row -> onSelect.accept(viewer, row));
    }
}
