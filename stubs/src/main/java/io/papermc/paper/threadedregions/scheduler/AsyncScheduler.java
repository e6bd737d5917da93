// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs work off the server's threads, on a pool. */
public interface AsyncScheduler {

    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> work);

    /** Cancels every task the plug-in has pending here. */
    void cancelTasks(Plugin plugin);
}
