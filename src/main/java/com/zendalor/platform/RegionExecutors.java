package com.zendalor.platform;

import com.zendalor.domain.model.PlatformLocation;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/**
 * Executors on Folia-aware region schedulers: the global region, a player's
 * region, or the region owning a location.
 *
 * <p>Work meant for a player who is no longer online, or for a location that
 * cannot be resolved, runs on the global region instead of being dropped.
 */
public final class RegionExecutors {

    private final Plugin plugin;
    private final PlayerLookup players;
    private final LocationCodec locations;

    /**
     * @param plugin    the owning plugin, passed back into every scheduling call
     * @param players   who is online
     * @param locations this plugin's own location mapping
     */
    public RegionExecutors(final Plugin plugin,
                           final PlayerLookup players,
                           final LocationCodec locations) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.players = Objects.requireNonNull(players, "players");
        this.locations = Objects.requireNonNull(locations, "locations");
    }

    /**
     * Crosses onto the global region's thread.
     *
     * @return an executor that hops to the global region
     */
    public Executor global() {
        // Each command is queued on the global region scheduler under this plugin.
        return command -> Bukkit.getGlobalRegionScheduler().execute(plugin, command);
    }

    /**
     * Pins work to a player's {@code EntityScheduler}, with a global-region fallback
     * for a player who is offline or already retired.
     *
     * @param playerId the owning player's id
     * @return an executor tied to that player's region
     */
    public Executor forEntity(final UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // The player is looked up only when a command runs, not when this executor is made. An
        // executor kept past a logout therefore falls back to the global region.
        return command -> runOnEntityRegion(playerId, command);
    }

    /**
     * Runs work on whichever region owns the location, or on the global region when
     * the location cannot be resolved.
     *
     * @param location where the work would land
     * @return an executor anchored upon that location's region
     */
    public Executor forLocation(final PlatformLocation location) {
        Objects.requireNonNull(location, "location");
        return command -> runOnLocationRegion(location, command);
    }

    /**
     * Looks the player up at the moment of running and schedules on their region.
     */
    private void runOnEntityRegion(final UUID playerId, final Runnable command) {
        // One fallback covers both cases: it is passed as run()'s retired callback for a player
        // who retires after scheduling, and it is run directly for one already offline or retired.
        // Either way the command runs once.
        final Runnable fallback = () -> global().execute(command);
        // an offline player has no region, so the work runs on the global region
        final @Nullable ScheduledTask scheduled = players.online(playerId)
                .map(player -> scheduleOn(player, command, fallback))
                .orElse(null);

        // run() returns null rather than throwing when the player is already retired
        if (scheduled == null) {
            fallback.run();
        }
    }

    private @Nullable ScheduledTask scheduleOn(final Player player,
                                               final Runnable command,
                                               final Runnable fallback) {
        // The lambda adapts the command to the Consumer of ScheduledTask that run() expects.
        return player.getScheduler().run(plugin, task -> command.run(), fallback);
    }

    private void runOnLocationRegion(final PlatformLocation location, final Runnable command) {
        final Location at = locations.toBukkit(location).orElse(null);
        // A location that cannot be turned into a Bukkit location sends the work to the global
        // region.
        if (at == null) {
            global().execute(command);
            return;
        }
        Bukkit.getRegionScheduler().execute(plugin, at, command);
    }
}
