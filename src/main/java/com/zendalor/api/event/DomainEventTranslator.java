package com.zendalor.api.event;

import com.zendalor.domain.event.DomainEvent;

import java.util.Objects;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Translates domain events ({@link DomainEvent}) into their Bukkit-facing
 * counterparts in this package. Every {@link DomainEvent} variant has
 * exactly one public translation; the switch is exhaustive, so adding a
 * new domain variant breaks compilation here.
 */
public final class DomainEventTranslator {

  /**
   * Builds the public event counterpart of a domain event.
   *
   * @param event the domain event, of any variant
   * @return a fresh, un-fired Bukkit event carrying the same data
   */
  public static Event translate(final DomainEvent event) {
    Objects.requireNonNull(event, "event");
    // Typed ids are unwrapped with value(), so the public events carry plain longs.
    return switch (event) {
      // A pending filing has no case id yet, so only its parties, type and subject are passed on.
      case DomainEvent.CaseOpening ev -> new PreCaseOpenEvent(
          ev.type(), ev.plaintiff(), ev.defendant(), ev.subject());
      case DomainEvent.CaseOpened ev -> new CaseOpenedEvent(
          ev.caseId().value(), ev.type(), ev.plaintiff(), ev.defendant());
      case DomainEvent.CaseStateChanged ev -> new CaseStateChangedEvent(
          ev.caseId().value(), ev.from(), ev.to());
      case DomainEvent.VerdictDelivered ev -> new VerdictDeliveredEvent(
          ev.caseId().value(), ev.verdict(), ev.judge(), ev.defendant(),
          ev.penalty());
      case DomainEvent.LawyerLicensed ev -> new LawyerLicensedEvent(
          ev.lawyer(), ev.specialization());
      case DomainEvent.LawyerDisbarred ev -> new LawyerDisbarredEvent(
          ev.lawyer(), ev.by(), ev.reason());
      // Jailing is the one step besides filing that is translated before it happens, into a
      // cancellable event.
      case DomainEvent.PlayerJailing ev -> new PrePlayerJailEvent(
          ev.inmate(), ev.term(), ev.caseId().value());
      case DomainEvent.PlayerReleased ev -> new PlayerReleasedEvent(
          ev.inmate(), ev.reason());
    };
  }

  /**
   * Whether the event lets the proceeding continue. A cancellable event
   * cancelled by a listener vetoes the step; everything else is allowed.
   *
   * @param event a fired public event
   * @return {@code false} only when a cancellable event was cancelled
   */
  public static boolean wasAllowed(final Event event) {
    Objects.requireNonNull(event, "event");
    // Events that do not implement Cancellable always count as allowed, however listeners treat
    // them.
    return !(event instanceof final Cancellable cancellable)
        || !cancellable.isCancelled();
  }
}
