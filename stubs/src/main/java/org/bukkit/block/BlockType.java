// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.block;

import org.bukkit.Keyed;

/** A kind of block, as the block registry names it. */
public interface BlockType extends Keyed {
}
