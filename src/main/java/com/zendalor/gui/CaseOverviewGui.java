/*
 * Single-page case summary screen: it paints the model's fixed entries and reacts to just two
 * slots. A click on the evidence slot is handed to onEvidence, a click on the close slot closes
 * the viewer's inventory, and every other slot is ignored.
 */
package com.zendalor.gui;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

/** Resumen de una causa, con acceso a sus evidencias y un botón para cerrar. */
public final class CaseOverviewGui extends BccGui {

    private final CaseOverviewViewModel model;
    private final Consumer<Player> onEvidence;

    public CaseOverviewGui(
            GuiRenderer renderer,
            Locale locale,
            CaseOverviewViewModel model,
            Consumer<Player> onEvidence) {
        super(renderer, locale);
        this.model = Objects.requireNonNull(model, "model");
        this.onEvidence = Objects.requireNonNull(onEvidence, "onEvidence");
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
        // Evidence is checked first, so if the model reported the same slot for both, the evidence
        // callback would run instead of the close.
        if (slot == model.evidenceSlot()) {
            onEvidence.accept(viewer);
            return;
        }
        if (slot == model.closeSlot()) {
            viewer.closeInventory();
        }
    }
}
