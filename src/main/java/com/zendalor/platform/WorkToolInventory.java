package com.zendalor.platform;

import java.util.Collection;
import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * One player's possessions, read and written through their <em>work-tool identity</em> rather
 * than by material, so that a tool the prisoner crafted or was given is never mistaken for one
 * this jail issued.
 */
public final class WorkToolInventory {

    /**
     * Tools are recognised only by this marker's stamp, never by material.
     */
    private final WorkToolMarker marker;

    public WorkToolInventory(WorkToolMarker marker) {
        this.marker = Objects.requireNonNull(marker, "marker");
    }

    /**
     * Whether the player is carrying a tool this jail issued for {@code taskKey}.
     */
    public boolean holds(Player player, String taskKey) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(taskKey, "taskKey");
        Inventory inventory = player.getInventory();
        // Walks every slot the inventory reports, not just the hotbar.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            // A tool stamped for a different task does not count.
            if (marker.taskOf(inventory.getItem(slot)).filter(taskKey::equals).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /** Remove every tool this jail issued, whatever task it was issued for, and count them. */
    public int takeBack(Player player) {
        Objects.requireNonNull(player, "player");
        Inventory inventory = player.getInventory();
        int removed = 0;
        // Clearing a slot in place leaves the other indices where they were, so the loop can keep
        // going.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (marker.isWorkTool(inventory.getItem(slot))) {
                inventory.setItem(slot, null);
                removed++;
            }
        }
        return removed;
    }

    /**
     * Put a tool in the player's inventory, in the first empty slot.
     *
     * @return {@code false} with the tool untouched when there is no room
     */
    public boolean give(Player player, ItemStack tool) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(tool, "tool");
        Inventory inventory = player.getInventory();
        // firstEmpty is -1 when every slot is taken.
        int free = inventory.firstEmpty();
        if (free < 0) {
            return false;
        }
        // The stack goes into the free slot as it is, never merged into another stack.
        inventory.setItem(free, tool);
        return true;
    }

    /**
     * Remove this jail's tools from a collection of drops.
     *
     * @return how many were removed
     */
    public int stripFrom(Collection<ItemStack> drops) {
        Objects.requireNonNull(drops, "drops");
        int before = drops.size();
        // This changes the caller's collection, so it must be mutable. The count is the size
        // difference: 5 drops holding 2 tools leave 3 and return 2.
        drops.removeIf(marker::isWorkTool);
        return before - drops.size();
    }
}
