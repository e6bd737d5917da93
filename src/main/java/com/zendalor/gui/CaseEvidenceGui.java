/*
 * Screen that shows a CaseEvidenceViewModel as a paged chest and passes the clicked Evidence
 * object itself, not an index, to onSelect. Title, size, page size and item count come from the
 * model, and render paints the entries of the current page(). Clicks on paging controls are
 * consumed first; any other slot is looked up on the current page, and slots with no exhibit there
 * are ignored.
 */
package com.zendalor.gui;

import com.zendalor.domain.model.Evidence;

import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

/** Lista paginada de las evidencias de una causa; al pulsar una se entrega al callback. */
public final class CaseEvidenceGui extends PaginatedGui {

    private final CaseEvidenceViewModel model;
    private final BiConsumer<Player, Evidence> onSelect;

    public CaseEvidenceGui(
            GuiRenderer renderer,
            Locale locale,
            CaseEvidenceViewModel model,
            BiConsumer<Player, Evidence> onSelect) {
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
        if (handlePageClick(slot)) {
            return;
        }
        // There is no back button here; a click outside the visible exhibits does nothing.
        model.at(slot, page()).ifPresent(exhibit -> onSelect.accept(viewer, exhibit));
    }
}
