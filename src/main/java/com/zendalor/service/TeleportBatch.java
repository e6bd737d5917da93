package com.zendalor.service;

import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.platform.TeleportPort;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Moves a set of players and can put them back.
 *
 * <p>Only moves the platform reports as successful are remembered, so {@link #undo()} sends
 * back exactly those players.
 */
public final class TeleportBatch {

  private final TeleportPort teleports;
  /**
   * A stack: the most recent successful move is on top. The same player moved twice appears twice.
   */
  private final Deque<Map.Entry<UUID, PlatformLocation>> moved = new ArrayDeque<>();

  /**
   * @param teleports the platform's mover
   */
  public TeleportBatch(final TeleportPort teleports) {
    this.teleports = Objects.requireNonNull(teleports, "teleports");
  }

  /**
   * Move {@code player} to {@code destination}, remembering {@code origin} in case there is a need
   * to go back.
   *
   * @param player who is moving
   * @param destination where to
   * @param origin where they were, for {@link #undo()}
   * @return whether the move actually took
   */
  public CompletableFuture<Boolean> move(
      final UUID player, final PlatformLocation destination, final PlatformLocation origin) {
    Objects.requireNonNull(player, "player");
    Objects.requireNonNull(destination, "destination");
    Objects.requireNonNull(origin, "origin");

    return this.teleports
        .teleport(player, destination)
        .thenApply(
            arrived -> {
              // A false or null answer from the platform both count as a failed move, and nothing
              // is remembered.
              if (Boolean.TRUE.equals(arrived)) {
                // The caller's origin is what undo returns to. The platform is never asked where
                // the player was.
                this.moved.push(Map.entry(player, origin));
                return Boolean.TRUE;
              }
              return Boolean.FALSE;
            });
  }

  /**
   * Put every successful move back, latest first.
   *
   * @return when everyone has been sent back where they were
   */
  public CompletableFuture<Void> undo() {
    // allOf with no arguments is an already-completed start for the chain.
    CompletableFuture<Void> chain = CompletableFuture.allOf();
    // The stack is emptied now, before any return teleport runs. A later undo call therefore finds
    // nothing, even if returns fail. Return results are ignored. If one completes exceptionally,
    // the returns after it do not run.
    while (!this.moved.isEmpty()) {
      final Map.Entry<UUID, PlatformLocation> step = this.moved.pop();
      chain =
          chain.thenCompose(
              ignored -> this.teleports.teleport(step.getKey(), step.getValue()).thenAccept(ignore -> {}));
    }
    return chain;
  }

  /**
   * Who has been moved and not yet put back, oldest first.
   *
   * @return their ids
   */
  public List<UUID> movedPlayers() {
    final List<UUID> inOrder = new ArrayList<>(this.moved.size());
    // The deque iterates latest first, so inserting each id at the front gives oldest first.
    this.moved.forEach(step -> inOrder.add(0, step.getKey()));
    return List.copyOf(inOrder);
  }

  /** @return how many players are in the batch */
  public int size() {
    return this.moved.size();
  }

  /** @return whether anyone has been moved */
  public boolean isEmpty() {
    return this.moved.isEmpty();
  }
}
