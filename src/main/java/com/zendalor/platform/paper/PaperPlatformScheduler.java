/*
 * Supplies executors and timed tasks on Paper's schedulers, all registered under the plugin. Async
 * work goes straight to the async scheduler. Global, entity and location executors are handed over
 * from the region executors. Repeating and delayed tasks run on the global region scheduler, with
 * their durations turned into ticks. cancelAll stops global and async tasks.
 */
package com.zendalor.platform.paper;

import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.RegionExecutors;
import com.zendalor.platform.TaskHandle;
import com.zendalor.util.Ticks;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * The Paper {@link PlatformScheduler}.
 *
 * <p>Global-region work and async work are plugin-wide. Global, entity and location executors
 * come from the {@link RegionExecutors}, which keeps Folia's region boundaries attached to them.
 */
public final class PaperPlatformScheduler implements PlatformScheduler {

    private final Plugin plugin;
    private final RegionExecutors regions;

    public PaperPlatformScheduler(Plugin plugin, RegionExecutors regions) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.regions = Objects.requireNonNull(regions, "regions");
    }

    @Override
    public Executor async() {
        // Each execute call submits its own task that runs at once on the async pool. The
        // scheduled task is not kept, so these tasks can be stopped only through cancelAll.
        return command -> Bukkit.getAsyncScheduler().runNow(plugin, task -> command.run());
    }

    @Override
    public Executor global() {
        return regions.global();
    }

    @Override
    public Executor forEntity(UUID playerId) {
        return regions.forEntity(playerId);
    }

    @Override
    public Executor forLocation(PlatformLocation location) {
        return regions.forLocation(location);
    }

    @Override
    public TaskHandle repeatGlobal(Runnable task, Duration initialDelay, Duration period) {
        Objects.requireNonNull(task, "task");
        return new PaperTaskHandle(Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                plugin, scheduled -> task.run(), Ticks.atLeastOne(initialDelay), Ticks.atLeastOne(period)));
    }

    @Override
    public TaskHandle delayGlobal(Runnable task, Duration delay) {
        Objects.requireNonNull(task, "task");
        return new PaperTaskHandle(Bukkit.getGlobalRegionScheduler()
                .runDelayed(plugin, scheduled -> task.run(), Ticks.atLeastOne(delay)));
    }

    @Override
    public void cancelAll() {
        // Cancelling by plugin also stops global and async tasks this plugin scheduled outside
        // this class.
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
    }
}
