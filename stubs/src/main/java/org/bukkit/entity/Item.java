// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.entity;

/** A stack lying on the ground. */
public interface Item extends Entity {
}
