// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/** Runs work on the thread that owns one entity, following it as it moves. */
public interface EntityScheduler {

    /**
     * Runs the work on the entity's next tick. If the entity is removed first, retired runs
     * instead. Returns null, running nothing, when the entity is already removed.
     */
    @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> work, @Nullable Runnable retired);
}
