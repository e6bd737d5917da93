/*
 * Bukkit event announcing a filed case, built by DomainEventTranslator from a CaseOpened domain
 * event with the case id unwrapped to a plain long. It does not implement Cancellable, so
 * DomainEventTranslator.wasAllowed always returns true for it.
 */
package com.zendalor.api.event;

import com.zendalor.domain.model.CaseType;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired once a case has been filed. Carries plain values and ids only.
 */
public final class CaseOpenedEvent extends Event {

  /**
   * One handler list is shared by every instance, and Bukkit looks it up through the static
   * getHandlerList when listeners register.
   */
  private static final HandlerList HANDLERS = new HandlerList();

  private final long caseId;
  private final CaseType type;
  private final UUID plaintiff;
  private final UUID defendant;

  public CaseOpenedEvent(
      final long caseId,
      final CaseType type,
      final UUID plaintiff,
      final UUID defendant) {
    this.caseId = caseId;
    this.type = Objects.requireNonNull(type, "type");
    this.plaintiff = Objects.requireNonNull(plaintiff, "plaintiff");
    this.defendant = Objects.requireNonNull(defendant, "defendant");
  }

  public long getCaseId() {
    return this.caseId;
  }

  public CaseType getType() {
    return this.type;
  }

  public UUID getPlaintiff() {
    return this.plaintiff;
  }

  public UUID getDefendant() {
    return this.defendant;
  }

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
}
