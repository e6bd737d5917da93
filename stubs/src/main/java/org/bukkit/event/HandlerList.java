// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * The handlers of one event class, kept in priority order. Every list made is remembered, so a
 * plug-in's handlers can be removed from all of them at once.
 */
public class HandlerList {

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> handlers = new ArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    /** Adds the handler after those of the same priority. */
    public synchronized void register(RegisteredListener listener) {
        handlers.add(listener);
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(listener -> listener.getPlugin().equals(plugin));
    }

    /** A snapshot of the handlers, in the order they run. */
    public synchronized RegisteredListener[] getRegisteredListeners() {
        return handlers.toArray(RegisteredListener[]::new);
    }

    /** Removes every handler the plug-in registered, from every event. */
    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(list -> list.unregister(plugin));
    }

    /** Every handler list made so far. */
    public static List<HandlerList> getHandlerLists() {
        return List.copyOf(ALL);
    }
}
