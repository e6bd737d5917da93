// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** A player the server knows of, online or not. */
public interface OfflinePlayer {

    UUID getUniqueId();

    /** The last known name, or null for a player never seen. */
    @Nullable String getName();

    boolean isOnline();
}
