// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.block;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** Something that happened to a block. */
public abstract class BlockEvent extends Event {

    private final Block block;

    protected BlockEvent(Block block) {
        this.block = Objects.requireNonNull(block, "block");
    }

    public final Block getBlock() {
        return block;
    }
}
