// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.permissions;

/** Something that holds permissions. */
public interface Permissible {

    /** Whether the node is granted: explicitly, by default, or as an operator. */
    boolean hasPermission(String node);
}
