// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Hands an event to one listener method. */
@FunctionalInterface
public interface EventExecutor {

    void execute(Listener listener, Event event) throws Exception;
}
