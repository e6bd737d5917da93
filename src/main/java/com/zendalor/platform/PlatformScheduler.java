package com.zendalor.platform;

import com.zendalor.domain.model.PlatformLocation;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Folia/Paper scheduling abstraction, so that callers never depend on
 * {@code BukkitScheduler}, which is not supported on a regionized server.
 */
public interface PlatformScheduler {

    /**
     * An executor for work off the server threads.
     *
     * @return an asynchronous executor
     */
    Executor async();

    /**
     * An executor for global-region work, such as server-wide data.
     *
     * @return an executor that hops to the global region
     */
    Executor global();

    /**
     * An executor tied to a player's region.
     *
     * @param playerId the owning player's id
     * @return an executor tied to that player
     */
    Executor forEntity(UUID playerId);

    /**
     * An executor tied to the region owning a location.
     *
     * @param location the location to anchor upon
     * @return a region-anchored executor
     */
    Executor forLocation(PlatformLocation location);

    /**
     * Runs a task repeatedly on the global region, until its {@link TaskHandle} is cancelled.
     *
     * @param task   the work to run
     * @param delay  the delay before the first run
     * @param period the interval between runs
     * @return a handle to cancel it
     */
    TaskHandle repeatGlobal(Runnable task, Duration delay, Duration period);

    /**
     * Runs a task once on the global region after a delay.
     *
     * @param task  the work to run
     * @param delay the delay before it
     * @return a handle to cancel it
     */
    TaskHandle delayGlobal(Runnable task, Duration delay);

    /**
     * Cancels every task this scheduler has issued a handle for.
     */
    void cancelAll();
}
