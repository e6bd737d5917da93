// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.threadedregions.scheduler;

/** A task handed to one of the schedulers. */
public interface ScheduledTask {

    /** Stops it from running again; a run already under way finishes. */
    void cancel();

    boolean isCancelled();
}
