// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.plugin;

/** Which of several providers of a service wins: the highest. */
public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
