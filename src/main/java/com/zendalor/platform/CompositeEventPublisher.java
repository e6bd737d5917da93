package com.zendalor.platform;

import com.zendalor.domain.event.DomainEvent;

import java.util.List;
import java.util.Objects;

/**
 * Publishes to several listeners as one.
 *
 * <p>Fans every {@link DomainEvent} out to each delegate in order, combining
 * their answers with logical AND.
 */
public final class CompositeEventPublisher implements EventPublisher {

    private final List<EventPublisher> delegates;

    /**
     * @param delegates every publisher to fan out to, in order
     */
    public CompositeEventPublisher(final List<EventPublisher> delegates) {
        // The list is copied so that later changes to the caller's list do not change the fan-out.
        // List.copyOf also rejects a null delegate.
        this.delegates = List.copyOf(Objects.requireNonNull(delegates, "delegates"));
    }

    /**
     * @param delegates every publisher to fan out to, in order
     */
    public CompositeEventPublisher(final EventPublisher... delegates) {
        this(List.of(Objects.requireNonNull(delegates, "delegates")));
    }

    @Override
    public boolean publish(final DomainEvent event) {
        Objects.requireNonNull(event, "event");
        boolean allowed = true;
        for (final EventPublisher delegate : delegates) {
            // Every delegate still receives the event; only the verdict is combined.
            allowed = delegate.publish(event) && allowed;
        }
        // With no delegates this is true.
        return allowed;
    }

    /**
     * @return how many publishers this fans out to
     */
    public int size() {
        return delegates.size();
    }
}
