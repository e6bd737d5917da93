package com.zendalor.platform;

import com.zendalor.domain.event.DomainEvent;

/**
 * Publishes a {@link DomainEvent}, letting the domain announce outcomes without
 * knowing who listens.
 *
 * <p>{@code publish} returns whether the event may proceed.
 */
public interface EventPublisher {

    /**
     * Announces the event.
     *
     * @return {@code false} when the event must not proceed
     */
    boolean publish(DomainEvent event);
}
