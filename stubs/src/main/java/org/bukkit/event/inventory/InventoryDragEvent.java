// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/** The cursor's stack is spread over slots of an open view; cancelled, nothing moves. */
public class InventoryDragEvent extends InventoryEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
