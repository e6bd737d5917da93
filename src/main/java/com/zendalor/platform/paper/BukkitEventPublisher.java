/*
 * Publishes a domain event by translating it to a Bukkit event, calling it on its listeners, and
 * reporting whether it was allowed.
 */
package com.zendalor.platform.paper;

import com.zendalor.api.event.DomainEventTranslator;
import com.zendalor.domain.event.DomainEvent;
import com.zendalor.platform.EventPublisher;

import java.util.Objects;

import org.bukkit.event.Event;

/**
 * Implements {@link EventPublisher} by calling the Bukkit event through {@link DomainEventTranslator}.
 */
public final class BukkitEventPublisher implements EventPublisher {

    @Override
    public boolean publish(DomainEvent event) {
        Objects.requireNonNull(event, "event");
        Event bukkitEvent = DomainEventTranslator.translate(event);
        bukkitEvent.callEvent();
        // This is read only after callEvent returns, so any cancellation by a listener is already
        // applied.
        return DomainEventTranslator.wasAllowed(bukkitEvent);
    }
}
