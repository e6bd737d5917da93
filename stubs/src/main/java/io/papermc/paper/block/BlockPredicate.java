// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.block;

import io.papermc.paper.registry.set.RegistryKeySet;

import org.bukkit.block.BlockType;
import org.jspecify.annotations.Nullable;

/** Matches blocks; with no block set it matches any block. */
public record BlockPredicate(@Nullable RegistryKeySet<BlockType> blocks) {

    public static Builder predicate() {
        return new Builder();
    }

    /** Sets the blocks matched. */
    public static final class Builder {

        private @Nullable RegistryKeySet<BlockType> blocks;

        private Builder() {
        }

        public Builder blocks(@Nullable RegistryKeySet<BlockType> blocks) {
            this.blocks = blocks;
            return this;
        }

        public BlockPredicate build() {
            return new BlockPredicate(blocks);
        }
    }
}
