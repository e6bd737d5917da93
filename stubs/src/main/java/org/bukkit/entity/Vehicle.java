// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.entity;

/** A boat, minecart or other ridden entity. */
public interface Vehicle extends Entity {
}
