package com.zendalor.api.event;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a player is jailed. Cancel it to let an integration veto
 * the detention.
 *
 * <p>Carries the inmate, the requested term and the originating case id
 * as plain values.
 */
public final class PrePlayerJailEvent extends Event implements Cancellable {

  private static final HandlerList HANDLERS = new HandlerList();

  private final UUID inmate;
  private final Duration term;
  private final long caseId;
  /**
   * Starts as false; a listener's setCancelled(true) is what wasAllowed reads as a veto.
   */
  private boolean cancelled;

  public PrePlayerJailEvent(
      final UUID inmate,
      final Duration term,
      final long caseId) {
    this.inmate = Objects.requireNonNull(inmate, "inmate");
    this.term = Objects.requireNonNull(term, "term");
    // The case id is a primitive and unchecked. The term is required, but zero or negative
    // durations are not rejected.
    this.caseId = caseId;
  }

  public UUID getInmate() {
    return this.inmate;
  }

  public Duration getTerm() {
    return this.term;
  }

  public long getCaseId() {
    return this.caseId;
  }

  @Override
  public boolean isCancelled() {
    return this.cancelled;
  }

  @Override
  public void setCancelled(final boolean cancel) {
    // A later listener can undo an earlier cancellation by passing false.
    this.cancelled = cancel;
  }

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
}
