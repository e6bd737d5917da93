// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.inventory;

/** Whatever owns an inventory; a plug-in's screens name themselves by their holder. */
public interface InventoryHolder {

    Inventory getInventory();
}
