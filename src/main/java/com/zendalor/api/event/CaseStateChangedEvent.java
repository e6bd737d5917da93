/*
 * Bukkit event reporting a case's move from one lifecycle state to another, created by
 * DomainEventTranslator from a CaseStateChanged domain event; it is not Cancellable, so listeners
 * cannot veto it.
 */
package com.zendalor.api.event;

import com.zendalor.domain.model.CaseState;

import java.util.Objects;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a case's lifecycle status has changed.
 */
public final class CaseStateChangedEvent extends Event {

  private static final HandlerList HANDLERS = new HandlerList();

  private final long caseId;
  private final CaseState from;
  private final CaseState to;

  /**
   * The case id is stored unchecked, while a null from or to state fails fast with a
   * NullPointerException naming the field.
   */
  public CaseStateChangedEvent(
      final long caseId,
      final CaseState from,
      final CaseState to) {
    this.caseId = caseId;
    this.from = Objects.requireNonNull(from, "from");
    this.to = Objects.requireNonNull(to, "to");
  }

  public long getCaseId() {
    return this.caseId;
  }

  public CaseState getFrom() {
    return this.from;
  }

  public CaseState getTo() {
    return this.to;
  }

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
}
