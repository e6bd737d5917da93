// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;

/** One block position in a world, and what stands there. */
public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    BlockData getBlockData();

    /** Sets the block's data; applyPhysics false leaves the neighbours untouched. */
    void setBlockData(BlockData data, boolean applyPhysics);

    /** The space the block fills. */
    BoundingBox getBoundingBox();
}
