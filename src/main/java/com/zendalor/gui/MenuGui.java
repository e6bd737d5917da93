/*
 * Draws the front menu from a fixed MenuViewModel and hands each meaningful click to a
 * caller-supplied callback. Title, size and contents all come from the model, with the inherited
 * renderer localising the title, and the callback alone decides what a choice does.
 */
package com.zendalor.gui;

import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

/**
 * Puts {@link MenuViewModel} on screen and hands the viewer's choice to its
 * owner rather than deciding for it.
 */
public final class MenuGui extends BccGui {

    private final MenuViewModel model;
    private final BiConsumer<Player, MenuChoice> onChoice;

    public MenuGui(GuiRenderer renderer, Locale locale, MenuViewModel model,
                   BiConsumer<Player, MenuChoice> onChoice) {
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
    public void render(Inventory target) {
        place(target, model.entries());
    }

    @Override
    public void onClick(int slot, ClickType click, Player viewer) {
        Objects.requireNonNull(click, "click");
        Objects.requireNonNull(viewer, "viewer");
        // Slots holding no screen, category or close button yield an empty Optional, so the
        // callback never runs for them.
        model.choiceAt(slot).ifPresent(choice -> onChoice.accept(viewer, choice));
    }
}
