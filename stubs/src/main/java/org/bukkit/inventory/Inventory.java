// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.inventory;

import java.util.HashMap;

import org.jspecify.annotations.Nullable;

/** A row of item slots. */
public interface Inventory {

    int getSize();

    /** The stack in the slot, or null when it is empty. */
    @Nullable ItemStack getItem(int slot);

    /** Puts the stack in the slot; null empties it. */
    void setItem(int slot, @Nullable ItemStack stack);

    /**
     * Adds the stacks, topping up similar stacks first, then filling empty slots. Returns what did
     * not fit, keyed by the index of the argument it was left from.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... stacks);

    /** The first empty slot, or -1 when every slot is taken. */
    int firstEmpty();

    void clear();

    /** The holder; without a snapshot it is the live holder object itself. */
    @Nullable InventoryHolder getHolder(boolean useSnapshot);
}
