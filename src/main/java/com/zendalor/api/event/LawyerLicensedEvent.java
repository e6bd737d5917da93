/*
 * Bukkit event carrying a newly licensed lawyer and their specialization, built by
 * DomainEventTranslator from a LawyerLicensed domain event.
 */
package com.zendalor.api.event;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a player has been licensed as a lawyer. Not cancellable.
 */
public final class LawyerLicensedEvent extends Event {

  /**
   * Static and shared by all instances, so getHandlers and the static getHandlerList that Bukkit
   * calls hand out the same list.
   */
  private static final HandlerList HANDLERS = new HandlerList();

  private final UUID lawyer;
  private final String specialization;

  /**
   * A null lawyer or specialization throws NullPointerException.
   */
  public LawyerLicensedEvent(
      final UUID lawyer,
      final String specialization) {
    this.lawyer = Objects.requireNonNull(lawyer, "lawyer");
    this.specialization = Objects.requireNonNull(
        specialization, "specialization");
  }

  public UUID getLawyer() {
    return this.lawyer;
  }

  public String getSpecialization() {
    return this.specialization;
  }

  @Override
  public HandlerList getHandlers() {
    return HANDLERS;
  }

  public static HandlerList getHandlerList() {
    return HANDLERS;
  }
}
