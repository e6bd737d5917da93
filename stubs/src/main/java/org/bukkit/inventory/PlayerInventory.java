// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.inventory;

/** A player's own inventory, with hands. */
public interface PlayerInventory extends Inventory {

    /** The stack in the main hand; an empty hand gives an AIR stack. */
    ItemStack getItemInMainHand();
}
