// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event;

import org.bukkit.Bukkit;

/** Something that happened, handed to the listeners registered on its {@link HandlerList}. */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    /** @param isAsync whether it fires off the main thread */
    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    /** The listeners of this event's own class. */
    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    /** Fires it through the server; true when it was not cancelled. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable) || !cancellable.isCancelled();
    }
}
