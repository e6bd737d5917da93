package com.zendalor.platform;

import com.zendalor.domain.model.BlockPosition;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/**
 * Puts a worked block back: decodes the data it was recorded under, writes it where it stood,
 * and names anything it could not read.
 *
 * <p>The world is checked before the block data is decoded. The block is only written when its
 * position is air and no entity's hitbox overlaps the block's volume.
 */
public final class WorldBlockRestorer implements BlockRestorePort {

    private final BlockDataCodec blocks;
    private final PluginLog log;

    public WorldBlockRestorer(BlockDataCodec blocks, PluginLog log) {
        this.blocks = Objects.requireNonNull(blocks, "blocks");
        this.log = Objects.requireNonNull(log, "log");
    }

    @Override
    public boolean restore(BlockPosition position, String blockData) {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(blockData, "blockData");
        // A world this server does not know gives false, the same answer as a blocked write, with
        // no warning.
        World world = Bukkit.getWorld(position.world());
        if (world == null) {
            return false;
        }
        // Decoding happens only after the world was found.
        Optional<BlockData> data = blocks.decode(blockData);
        if (data.isEmpty()) {
            log.warn("a worked block at " + describe(position) + " holds '" + blockData
                    + "', which this server cannot read; it will not be put back");
            // Reports the block as done although nothing was written. The warning is the only
            // record of it.
            return true;
        }
        Block block = world.getBlockAt(position.x(), position.y(), position.z());
        if (!block.getType().isAir()) {
            // Something has been placed where it stood. Leave it: writing over the player's
            // building is worse than losing the block.
            return true;
        }
        // Any entity counts, dropped items and mobs as well as players.
        if (!world.getNearbyEntities(block.getBoundingBox()).isEmpty()) {
            // Something is in the way. Do not write into it, and do not count the block as done.
            return false;
        }
        // false: no physics update is applied.
        block.setBlockData(data.get(), false);
        return true;
    }

    /**
     * Formats as world name then x,y,z, e.g. "world 10,64,-3".
     */
    private static String describe(BlockPosition position) {
        return position.world() + " " + position.x() + "," + position.y() + "," + position.z();
    }
}
