// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

import org.bukkit.plugin.Plugin;

/** The lifecycle events the server fires. */
public final class LifecycleEvents {

    /** Fired when commands are (re)built; handlers register theirs through the event's registrar. */
    public static final LifecycleEventType<Plugin, ReloadableRegistrarEvent<Commands>> COMMANDS =
            new LifecycleEventType<>("commands");

    private LifecycleEvents() {
    }
}
