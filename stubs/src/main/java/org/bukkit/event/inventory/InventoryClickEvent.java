// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.inventory;

import java.util.Objects;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.jspecify.annotations.Nullable;

/** A slot in an open view was clicked; cancelled, nothing moves. */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {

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

    private final @Nullable Inventory clickedInventory;
    private final int slot;
    private final ClickType click;

    /**
     * @param clickedInventory the inventory the slot belongs to, or null for a click outside the window
     * @param slot             the slot's index within that inventory
     */
    public InventoryClickEvent(InventoryView view, @Nullable Inventory clickedInventory, int slot, ClickType click) {
        super(view);
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.click = Objects.requireNonNull(click, "click");
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public @Nullable Inventory getClickedInventory() {
        return clickedInventory;
    }

    public int getSlot() {
        return slot;
    }

    public ClickType getClick() {
        return click;
    }
}
