/*
 * Bukkit event reporting a freed inmate and the release reason as text, created by
 * DomainEventTranslator from a PlayerReleased domain event; it does not implement Cancellable.
 */
package com.zendalor.api.event;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a sentence has ended and the inmate has been freed.
 */
public final class PlayerReleasedEvent extends Event {

  private static final HandlerList HANDLERS = new HandlerList();

  private final UUID inmate;
  private final String reason;

  /**
   * Both values are required, and a null inmate or reason throws NullPointerException naming the
   * field.
   */
  public PlayerReleasedEvent(
      final UUID inmate,
      final String reason) {
    this.inmate = Objects.requireNonNull(inmate, "inmate");
    this.reason = Objects.requireNonNull(reason, "reason");
  }

  public UUID getInmate() {
    return this.inmate;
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
