// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.jspecify.annotations.Nullable;

/** A human: a player with an inventory and a game mode. */
public interface HumanEntity extends LivingEntity {

    PlayerInventory getInventory();

    /** Opens the inventory as the top of a new view, closing any open one first. */
    @Nullable InventoryView openInventory(Inventory inventory);

    void closeInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);
}
