// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs work on the thread of the global region, counted in ticks (20 a second). */
public interface GlobalRegionScheduler {

    /** Runs the work on the next tick. */
    void execute(Plugin plugin, Runnable work);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> work, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> work, long initialDelayTicks, long periodTicks);

    /** Cancels every task the plug-in has pending here. */
    void cancelTasks(Plugin plugin);
}
