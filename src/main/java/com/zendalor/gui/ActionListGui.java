/*
 * Screen that shows an ActionListViewModel as a paged chest menu and turns clicks into callbacks.
 * Title, size, page size and item count are all read from the model, and render paints the entries
 * for the current page(). BccGui calls render when the inventory is first created and again on
 * each refresh(). A click goes first to the paging buttons, then to the back button, and only then
 * is mapped to an action index, which is handed to onSelect.
 */
package com.zendalor.gui;

import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

/**
 * Lista paginada de acciones, con botón de volver. Al pulsar una acción se entrega su índice en la
 * lista completa.
 */
public final class ActionListGui extends PaginatedGui {

    private final ActionListViewModel model;
    /**
     * Receives the viewer and the action's index in the whole action list, not its slot on the
     * page.
     */
    private final BiConsumer<Player, Integer> onSelect;
    private final Consumer<Player> onBack;

    public ActionListGui(
            GuiRenderer renderer,
            Locale locale,
            ActionListViewModel model,
            BiConsumer<Player, Integer> onSelect,
            Consumer<Player> onBack) {
        super(renderer, locale);
        this.model = Objects.requireNonNull(model, "model");
        this.onSelect = Objects.requireNonNull(onSelect, "onSelect");
        this.onBack = Objects.requireNonNull(onBack, "onBack");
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
        if (model.isBack(slot)) {
            onBack.accept(viewer);
            return;
        }
        model.actionAt(slot, page()).ifPresent(index -> onSelect.accept(viewer, index));
    }
}
