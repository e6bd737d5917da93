// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player sees while a screen is open: its inventory on top, their own below. */
public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();
}
