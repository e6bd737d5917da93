// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods are registered. */
public interface Listener {
}
