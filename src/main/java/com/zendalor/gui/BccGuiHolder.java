package com.zendalor.gui;

import java.util.Objects;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Holder que enlaza un {@link Inventory} con su {@link BccGui}, para reconocer las pantallas propias
 * por su {@link InventoryHolder} y no por el título del inventario.
 */
public final class BccGuiHolder implements InventoryHolder {

    private final BccGui gui;

    public BccGuiHolder(BccGui gui) {
        this.gui = Objects.requireNonNull(gui, "gui");
    }

    public BccGui gui() {
        return gui;
    }

    @Override
    public Inventory getInventory() {
        // Creates and renders the screen's inventory if it does not exist yet.
        return gui.inventory();
    }
}
