// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.block.BlockType;
import org.jspecify.annotations.Nullable;

/**
 * The kinds of block and item this stand-in knows: the ones the plug-in names, its screen icons,
 * and the common blocks and tools a run needs.
 */
public enum Material implements Keyed {
    AIR(Kind.BLOCK, 64),
    CAVE_AIR(Kind.BLOCK, 64),
    STONE(Kind.BLOCK, 64),
    COBBLESTONE(Kind.BLOCK, 64),
    MOSSY_COBBLESTONE(Kind.BLOCK, 64),
    STONE_BRICKS(Kind.BLOCK, 64),
    DEEPSLATE(Kind.BLOCK, 64),
    COBBLED_DEEPSLATE(Kind.BLOCK, 64),
    GRANITE(Kind.BLOCK, 64),
    DIORITE(Kind.BLOCK, 64),
    ANDESITE(Kind.BLOCK, 64),
    DIRT(Kind.BLOCK, 64),
    GRASS_BLOCK(Kind.BLOCK, 64),
    SAND(Kind.BLOCK, 64),
    GRAVEL(Kind.BLOCK, 64),
    CLAY(Kind.BLOCK, 64),
    BEDROCK(Kind.BLOCK, 64),
    OBSIDIAN(Kind.BLOCK, 64),
    NETHERRACK(Kind.BLOCK, 64),
    COAL_ORE(Kind.BLOCK, 64),
    IRON_ORE(Kind.BLOCK, 64),
    GOLD_ORE(Kind.BLOCK, 64),
    DIAMOND_ORE(Kind.BLOCK, 64),
    EMERALD_ORE(Kind.BLOCK, 64),
    REDSTONE_ORE(Kind.BLOCK, 64),
    OAK_LOG(Kind.BLOCK, 64),
    OAK_PLANKS(Kind.BLOCK, 64),
    OAK_STAIRS(Kind.BLOCK, 64),
    OAK_SIGN(Kind.BLOCK, 16),
    OAK_DOOR(Kind.BLOCK, 64),
    GLASS(Kind.BLOCK, 64),
    GRAY_STAINED_GLASS_PANE(Kind.BLOCK, 64),
    IRON_BARS(Kind.BLOCK, 64),
    CHEST(Kind.BLOCK, 64),
    BOOKSHELF(Kind.BLOCK, 64),
    LECTERN(Kind.BLOCK, 64),
    BELL(Kind.BLOCK, 64),
    BARRIER(Kind.BLOCK, 64),
    COMPARATOR(Kind.BLOCK, 64),
    TORCH(Kind.BLOCK, 64),
    REDSTONE_BLOCK(Kind.BLOCK, 64),
    EMERALD_BLOCK(Kind.BLOCK, 64),
    GOLD_BLOCK(Kind.BLOCK, 64),
    IRON_BLOCK(Kind.BLOCK, 64),
    DIAMOND_BLOCK(Kind.BLOCK, 64),
    PLAYER_HEAD(Kind.BLOCK, 64),
    NETHER_PORTAL(Kind.BLOCK, 64),
    WATER(Kind.BLOCK, 64),
    LAVA(Kind.BLOCK, 64),
    PAPER(Kind.ITEM, 64),
    BOOK(Kind.ITEM, 64),
    WRITABLE_BOOK(Kind.ITEM, 1),
    WRITTEN_BOOK(Kind.ITEM, 16),
    ENCHANTED_BOOK(Kind.ITEM, 1),
    STICK(Kind.ITEM, 64),
    COAL(Kind.ITEM, 64),
    IRON_INGOT(Kind.ITEM, 64),
    GOLD_INGOT(Kind.ITEM, 64),
    DIAMOND(Kind.ITEM, 64),
    EMERALD(Kind.ITEM, 64),
    BREAD(Kind.ITEM, 64),
    ARROW(Kind.ITEM, 64),
    CLOCK(Kind.ITEM, 64),
    ENDER_PEARL(Kind.ITEM, 16),
    LIME_DYE(Kind.ITEM, 64),
    RED_DYE(Kind.ITEM, 64),
    YELLOW_DYE(Kind.ITEM, 64),
    GRAY_DYE(Kind.ITEM, 64),
    WOODEN_PICKAXE(Kind.ITEM, 1),
    STONE_PICKAXE(Kind.ITEM, 1),
    IRON_PICKAXE(Kind.ITEM, 1),
    DIAMOND_PICKAXE(Kind.ITEM, 1),
    WOODEN_SWORD(Kind.ITEM, 1),
    IRON_SWORD(Kind.ITEM, 1),
    DIAMOND_SWORD(Kind.ITEM, 1),
    BOW(Kind.ITEM, 1),
    GOLDEN_HELMET(Kind.ITEM, 1),
    MINECART(Kind.ITEM, 1),
    OAK_BOAT(Kind.ITEM, 1);

    private enum Kind { BLOCK, ITEM }

    private final Kind kind;
    private final int maxStackSize;
    private final NamespacedKey key;
    private final @Nullable BlockType blockType;

    Material(Kind kind, int maxStackSize) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
        this.blockType = kind == Kind.BLOCK ? new AsBlock(this) : null;
    }

    /**
     * The material a name stands for: {@code stone}, {@code STONE} or {@code minecraft:stone};
     * null when none does.
     */
    public static @Nullable Material matchMaterial(String name) {
        Objects.requireNonNull(name, "name");
        // Trims the name first, and the prefix check below ignores case; Bukkit's matchMaterial
        // neither trims nor accepts the minecraft: prefix in any case but lower.
        String bare = name.trim();
        if (bare.regionMatches(true, 0, "minecraft:", 0, 10)) {
            bare = bare.substring(10);
        }
        // Turns each space and each hyphen into an underscore, so "oak-log" matches OAK_LOG;
        // Bukkit instead folds runs of whitespace into one underscore and drops other non-word
        // characters such as hyphens, so there "oak-log" finds nothing.
        String constant = bare.toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        for (Material material : values()) {
            if (material.name().equals(constant)) {
                return material;
            }
        }
        return null;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public boolean isBlock() {
        return kind == Kind.BLOCK;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** The block this material places, or null for an item that is no block. */
    public @Nullable BlockType asBlockType() {
        return blockType;
    }

    private record AsBlock(Material material) implements BlockType {

        @Override
        public NamespacedKey getKey() {
            return material.getKey();
        }
    }
}
