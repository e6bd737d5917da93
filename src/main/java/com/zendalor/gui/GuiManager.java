package com.zendalor.gui;

import com.zendalor.platform.PlayerLookup;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;

/**
 * The registry of open canvases: opens a {@link BccGui} for a player and tracks it, keyed by
 * viewer.
 */
public final class GuiManager {

  private final PlayerLookup players;
  /**
   * Holds at most one canvas per viewer id; opening another canvas for the same viewer replaces
   * the earlier one.
   */
  private final ConcurrentMap<UUID, BccGui> open = new ConcurrentHashMap<>();

  /**
   * @param players the presence lookup used to reach a viewer again when all canvases are closed
   */
  public GuiManager(PlayerLookup players) {
    this.players = Objects.requireNonNull(players, "players");
  }

  /**
   * Shows {@code gui} to {@code viewer} and tracks it until forgotten.
   *
   * @param viewer who is being shown the screen, never {@code null}
   * @param gui the canvas to show, never {@code null}; its inventory becomes {@code viewer}'s
   */
  public void open(Player viewer, BccGui gui) {
    Objects.requireNonNull(viewer, "viewer");
    Objects.requireNonNull(gui, "gui");
    UUID viewerId = viewer.getUniqueId();
    // The canvas is registered before the inventory opens, so it is already tracked when the
    // viewer's screen changes.
    open.put(viewerId, gui);
    viewer.openInventory(gui.inventory());
  }

  /** @return the canvas currently open for {@code viewer}, if any */
  public Optional<BccGui> openFor(UUID viewer) {
    Objects.requireNonNull(viewer, "viewer");
    return Optional.ofNullable(open.get(viewer));
  }

  /** Stops tracking the canvas of {@code viewer}. */
  public void forget(UUID viewer) {
    Objects.requireNonNull(viewer, "viewer");
    open.remove(viewer);
  }

  /** @return how many viewers are currently shown a canvas */
  public int size() {
    return open.size();
  }

  /**
   * Closes every tracked canvas. The registry is cleared before the inventories are closed, so a
   * close handler running meanwhile finds no canvas tracked.
   */
  public void closeAll() {
    // Takes a snapshot first, because clearing the map also empties its live key view.
    List<UUID> viewers = List.copyOf(open.keySet());
    open.clear();
    for (UUID viewer : viewers) {
      // Viewers who are no longer online are skipped; the clear above has already untracked them.
      players.online(viewer).ifPresent(HumanEntity::closeInventory);
    }
  }
}
