// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;

/** Anything that stands in a world. */
public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    /** Moves it; completes with false when a listener refused the move. */
    CompletableFuture<Boolean> teleportAsync(Location destination);

    /** Runs work on the thread that owns this entity. */
    EntityScheduler getScheduler();
}
