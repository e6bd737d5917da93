package com.zendalor.platform;

import com.zendalor.domain.model.BlockPosition;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Converts a block to and from the plugin's namespaced block-key form
 * ({@code minecraft:chest}), and answers where it stands.
 *
 * <p>Keeping both directions of that conversion in one place keeps every
 * stored key spelled the same way.
 */
public final class BlockKeyCodec {

    /**
     * Names a block by the namespaced key its material answers to.
     *
     * @param block the block to name
     * @return the key it is known by
     */
    public String keyOf(final Block block) {
        Objects.requireNonNull(block, "block");
        // For example, an oak log is named "minecraft:oak_log".
        return block.getType().getKey().toString();
    }

    /**
     * Where a block stands: the name of its world and its x/y/z.
     *
     * @param block the block to place
     * @return its position
     * @throws NullPointerException when the block has no world
     */
    public BlockPosition positionOf(final Block block) {
        Objects.requireNonNull(block, "block");

        // A block with no world cannot be placed, so it is rejected here with a message.
        final World world = Objects.requireNonNull(block.getWorld(), "block has no world");
        return new BlockPosition(
                world.getName(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * Resolves a stored key back to the material it names, when it still names
     * a block.
     *
     * @param blockKey a stored block key
     * @return the material it names, or empty when the key is malformed or names
     *         no block this server knows
     */
    public Optional<Material> materialOf(final String blockKey) {
        Objects.requireNonNull(blockKey, "blockKey");

        // fromString returns null for a malformed key. A key with no namespace, such as "chest",
        // is read as "minecraft:chest".
        final NamespacedKey key = NamespacedKey.fromString(blockKey);
        if (key == null) {
            return Optional.empty();
        }

        final Material material = Material.matchMaterial(key.toString());
        // isBlock turns away keys that name an item but not a block, such as a sword.
        return material != null && material.isBlock()
                ? Optional.of(material)
                : Optional.empty();
    }
}
