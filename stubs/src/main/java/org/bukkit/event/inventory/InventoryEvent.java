// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.inventory;

import java.util.Objects;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Something that happened in an open view. */
public abstract class InventoryEvent extends Event {

    private final InventoryView view;

    protected InventoryEvent(InventoryView view) {
        this.view = Objects.requireNonNull(view, "view");
    }

    public InventoryView getView() {
        return view;
    }

    /** The view's top inventory: the screen that is open. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }
}
