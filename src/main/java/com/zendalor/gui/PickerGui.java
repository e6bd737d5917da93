/*
 * Draws a paged picker from a fixed PickerViewModel and reports each candidate, back or clear
 * click to a caller-supplied callback. PaginatedGui keeps and turns the current page, while the
 * model supplies the page size, the item count and what each slot means on that page.
 */
package com.zendalor.gui;

import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

/** Puts {@link PickerViewModel} on screen and reports what the viewer chose. */
public final class PickerGui extends PaginatedGui {

    private final PickerViewModel model;
    private final BiConsumer<Player, PickerChoice> onChoice;

    public PickerGui(GuiRenderer renderer, Locale locale, PickerViewModel model,
                     BiConsumer<Player, PickerChoice> onChoice) {
        super(renderer, locale);
        this.model = Objects.requireNonNull(model, "model");
        this.onChoice = Objects.requireNonNull(onChoice, "onChoice");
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

        // Clicks on the previous, indicator and next slots (45, 49 and 53 on the 54-slot screen)
        // stop here and never reach the callback, even when there is no page to turn.
        if (handlePageClick(slot)) {
            return;
        }
        model.choiceAt(slot, page()).ifPresent(choice -> onChoice.accept(viewer, choice));
    }
}
