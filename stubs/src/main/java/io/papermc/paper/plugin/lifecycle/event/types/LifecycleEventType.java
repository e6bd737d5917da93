// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

import java.util.Objects;

/**
 * A kind of lifecycle event, compared by identity.
 *
 * @param <O> who may register for it
 * @param <E> the event handed to handlers
 */
public final class LifecycleEventType<O, E extends LifecycleEvent> {

    private final String name;

    LifecycleEventType(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    @Override
    public String toString() {
        return name;
    }
}
