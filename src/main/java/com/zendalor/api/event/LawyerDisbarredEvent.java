/*
 * Bukkit event, not cancellable, naming the disbarred lawyer, who disbarred them and why;
 * DomainEventTranslator fills it from a LawyerDisbarred domain event's lawyer, by and reason.
 */
package com.zendalor.api.event;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a lawyer has been disbarred.
 */
public final class LawyerDisbarredEvent extends Event {

  private static final HandlerList HANDLERS = new HandlerList();

  private final UUID lawyer;
  private final UUID disbarredBy;
  private final String reason;

  /**
   * All three values are required, and a null one throws NullPointerException before the event can
   * be fired, so the getters never return null.
   */
  public LawyerDisbarredEvent(
      final UUID lawyer,
      final UUID disbarredBy,
      final String reason) {
    this.lawyer = Objects.requireNonNull(lawyer, "lawyer");
    this.disbarredBy = Objects.requireNonNull(disbarredBy, "disbarredBy");
    this.reason = Objects.requireNonNull(reason, "reason");
  }

  public UUID getLawyer() {
    return this.lawyer;
  }

  public UUID getDisbarredBy() {
    return this.disbarredBy;
  }

  public String getReason() {
    return this.reason;
  }

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
}
