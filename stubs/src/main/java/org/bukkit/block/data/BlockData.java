// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.block.data;

/** A block's material and state. */
public interface BlockData {

    /** The text form {@code Bukkit.createBlockData} reads back, e.g. {@code minecraft:oak_stairs[facing=north]}. */
    String getAsString();
}
