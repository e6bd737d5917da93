// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** The plug-ins loaded, and the event bus. */
public interface PluginManager {

    /** Registers every {@link org.bukkit.event.EventHandler} method of the listener under the plug-in. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Hands the event to its handlers in priority order. */
    void callEvent(Event event);

    boolean isPluginEnabled(String name);
}
