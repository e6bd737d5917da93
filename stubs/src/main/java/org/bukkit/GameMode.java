// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit;

/** How a player plays. */
public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
