package com.zendalor.integration.placeholder;

import com.zendalor.platform.PlatformScheduler;
import com.zendalor.platform.PlayerDirectory;
import com.zendalor.platform.PluginLog;
import com.zendalor.platform.TaskHandle;
import com.zendalor.util.Futures;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Serves {@code %bettercallcap_*%} from memory, refreshing in the background.
 *
 * <p>{@link #lookup} never does I/O, so it is safe to call from wherever PlaceholderAPI asks. The
 * snapshots are refreshed by a repeating sweep over the online players, and individually through
 * {@link #refresh}.
 */
public final class PlaceholderCache {

  /**
   * How often the sweep re-reads every online player.
   */
  public static final Duration DEFAULT_PERIOD = Duration.ofSeconds(20L);

  private final PlaceholderSource source;

  private final PlayerDirectory players;

  private final PlatformScheduler scheduler;

  private final PluginLog log;

  private final Duration period;

  /**
   * The map is concurrent because lookup runs on whatever thread PlaceholderAPI calls from, while
   * refresh writes from whichever thread completes the source's future.
   */
  private final Map<UUID, PlaceholderValues> counted = new ConcurrentHashMap<>();
  /**
   * This is volatile because start and stop read and write it without a lock.
   */
  private volatile @Nullable TaskHandle sweep;

  public PlaceholderCache(
          PlaceholderSource source,
          PlayerDirectory players,
          PlatformScheduler scheduler,
          PluginLog log) {
    this(source, players, scheduler, log, DEFAULT_PERIOD);
  }

  public PlaceholderCache(
          PlaceholderSource source,
          PlayerDirectory players,
          PlatformScheduler scheduler,
          PluginLog log,
          Duration period) {
    this.source = Objects.requireNonNull(source, "source");
    this.players = Objects.requireNonNull(players, "players");
    this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    this.log = Objects.requireNonNull(log, "log");
    this.period = Objects.requireNonNull(period, "period");
    // The sweep repeats once per period, for example every 20 seconds by default. A zero or
    // negative period is rejected here.
    if (period.isZero() || period.isNegative()) {
      throw new IllegalArgumentException("period must be positive, was " + period);
    }
  }

  /**
   * Answers the placeholder {@code params} of {@code player} from the snapshot in memory, or from
   * {@link PlaceholderValues#UNKNOWN} when there is none. No I/O. Empty when the parameter is not
   * one of ours.
   */
  public Optional<String> lookup(UUID player, String params) {
    Objects.requireNonNull(player, "player");
    Objects.requireNonNull(params, "params");
    // A player with no snapshot reads UNKNOWN, so a known parameter always answers. Only an
    // unknown parameter name comes back empty.
    return counted.getOrDefault(player, PlaceholderValues.UNKNOWN).resolve(params);
  }

  /**
   * Re-reads {@code player} and swaps the fresh snapshot in. A source that fails keeps the
   * previous snapshot; the failure is logged at debug and the returned future still completes
   * normally.
   */
  public CompletableFuture<Void> refresh(UUID player) {
    Objects.requireNonNull(player, "player");
    // handle is used instead of thenAccept, so a failed read neither fails the returned future nor
    // removes the previous snapshot.
    return source.values(player).handle((values, error) -> {
      if (error != null) {
        log.debug("could not refresh placeholders for " + player + ": " + error);
        return null;
      }
      // The whole snapshot is replaced at once, so a reader never sees values from two reads
      // mixed. A refresh that completes after forget puts the player's snapshot back.
      counted.put(player, values);
      return null;
    });
  }

  /**
   * Refreshes every online player, and forgets snapshots of players who are no longer online.
   */
  public CompletableFuture<Void> refreshAll() {
    Collection<UUID> online = players.onlinePlayers();
    // Pruning happens before any refresh starts. With three players cached and two online, the
    // offline player's snapshot is dropped here.
    counted.keySet().retainAll(Set.copyOf(online));

    List<CompletableFuture<Void>> pending = new ArrayList<>(online.size());
    for (UUID player : online) {
      // Refreshes run side by side; one slow query does not hold up the others.
      pending.add(refresh(player));
    }
    // With nobody online this future completes at once. A failed read inside a refresh is absorbed
    // by refresh and does not fail this future.
    return CompletableFuture.allOf(pending.toArray(CompletableFuture[]::new));
  }

  /**
   * Drops {@code player}'s snapshot.
   */
  public void forget(UUID player) {
    Objects.requireNonNull(player, "player");
    counted.remove(player);
  }

  /**
   * The snapshot currently cached for {@code player}, if one has been read yet. No I/O.
   */
  public Optional<PlaceholderValues> peek(UUID player) {
    Objects.requireNonNull(player, "player");
    return Optional.ofNullable(counted.get(player));
  }

  /**
   * How many players hold a snapshot.
   */
  public int size() {
    return counted.size();
  }

  /**
   * Starts the repeating refresh on the global scheduler. Does nothing if already started.
   */
  public void start() {
    // A second start keeps the existing task instead of scheduling another sweep.
    if (sweep != null) {
      return;
    }
    // The first run comes one period after start, not immediately.
    sweep = scheduler.repeatGlobal(this::sweepQuietly, period, period);
  }

  /**
   * Cancels the sweep. Does nothing if it is not running.
   */
  public void stop() {
    TaskHandle running = sweep;
    if (running != null) {
      running.cancel();
      // Clearing the handle after cancelling lets start schedule a new sweep later.
      sweep = null;
    }
  }

  /**
   * One run of the sweep; failures are logged rather than thrown into the scheduler.
   */
  private void sweepQuietly() {
    try {
      // The sweep does not wait for the refreshes. Their failures are logged under the given
      // message, and the catch handles anything thrown before a future is returned, such as from
      // onlinePlayers.
      Futures.fireAndForget(refreshAll(), log, "the placeholder sweep failed");
    } catch (RuntimeException broken) {
      log.severe("the placeholder sweep failed", broken);
    }
  }
}
