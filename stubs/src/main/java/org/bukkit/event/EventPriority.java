// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event;

/** When a handler runs: LOWEST first, MONITOR last, for watching the outcome only. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
