// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit;

/** Anything named by a {@link NamespacedKey}. */
public interface Keyed {

    NamespacedKey getKey();
}
