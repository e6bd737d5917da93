package com.zendalor.api.event;

import com.zendalor.domain.model.CaseType;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a case is filed. Cancel it to let an integration veto
 * the filing.
 *
 * <p>The case has no id yet, so it carries the type, the parties and the
 * subject as plain values.
 */
public final class PreCaseOpenEvent extends Event implements Cancellable {

  private static final HandlerList HANDLERS = new HandlerList();

  private final CaseType type;
  private final UUID plaintiff;
  private final UUID defendant;
  private final String subject;
  private boolean cancelled;

  public PreCaseOpenEvent(
      final CaseType type,
      final UUID plaintiff,
      final UUID defendant,
      final String subject) {
    this.type = Objects.requireNonNull(type, "type");
    this.plaintiff = Objects.requireNonNull(plaintiff, "plaintiff");
    this.defendant = Objects.requireNonNull(defendant, "defendant");
    this.subject = Objects.requireNonNull(subject, "subject");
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

  /**
   * The charge key of a penal filing, or the amount a civil one claims.
   *
   * @return the subject
   */
  public String getSubject() {
    return this.subject;
  }

  @Override
  public boolean isCancelled() {
    return this.cancelled;
  }

  @Override
  public void setCancelled(final boolean cancel) {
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
