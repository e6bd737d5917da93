/*
 * Bukkit event announcing a delivered verdict, built by DomainEventTranslator from a
 * VerdictDelivered domain event with the case id unwrapped to a plain long. It holds the whole
 * Penalty and reads the fine and jail time from it on each call, so those getters return whatever
 * that Penalty returns; listeners cannot cancel it.
 */
package com.zendalor.api.event;

import com.zendalor.domain.model.Penalty;
import com.zendalor.domain.model.Verdict;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a verdict has been delivered. Exposes the {@code Verdict}
 * and the {@code Penalty}, with fine and jail time read from the penalty.
 */
public final class VerdictDeliveredEvent extends Event {

  private static final HandlerList HANDLERS = new HandlerList();

  private final long caseId;
  private final Verdict verdict;
  private final UUID judge;
  private final UUID defendant;
  private final Penalty penalty;

  /**
   * Every reference argument must be non-null, so getFine and getJailTime never hit a missing
   * penalty.
   */
  public VerdictDeliveredEvent(
      final long caseId,
      final Verdict verdict,
      final UUID judge,
      final UUID defendant,
      final Penalty penalty) {
    this.caseId = caseId;
    this.verdict = Objects.requireNonNull(verdict, "verdict");
    this.judge = Objects.requireNonNull(judge, "judge");
    this.defendant = Objects.requireNonNull(defendant, "defendant");
    this.penalty = Objects.requireNonNull(penalty, "penalty");
  }

  public long getCaseId() {
    return this.caseId;
  }

  public Verdict getVerdict() {
    return this.verdict;
  }

  public UUID getJudge() {
    return this.judge;
  }

  public UUID getDefendant() {
    return this.defendant;
  }

  public Penalty getPenalty() {
    return this.penalty;
  }

  /**
   * Delegates to the stored penalty on each call rather than keeping its own copy of the value.
   */
  public double getFine() {
    return this.penalty.fine();
  }

  public Duration getJailTime() {
    return this.penalty.jailTime();
  }

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
}
