// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** Runs work on the thread that owns a location. */
public interface RegionScheduler {

    /** Runs the work on the next tick of the region owning the location. */
    void execute(Plugin plugin, Location location, Runnable work);
}
