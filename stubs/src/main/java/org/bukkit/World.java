// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit;

import java.util.Collection;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/** A loaded world. */
public interface World {

    String getName();

    Block getBlockAt(int x, int y, int z);

    /** Every entity whose position lies in the box. */
    Collection<Entity> getNearbyEntities(BoundingBox box);

    /** Drops a copy of the stack as an item entity at the location. */
    Item dropItem(Location location, ItemStack stack);
}
