package com.zendalor.command;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.Objects;

import org.bukkit.plugin.Plugin;

/**
 * Registers the root command and its aliases through {@link LifecycleEvents#COMMANDS}.
 */
public final class CommandRegistrar {

    private CommandRegistrar() {}

    /**
     * Registers the command tree against the given services.
     */
    public static void register(Plugin plugin, CommandServices services) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(services, "services");

        LifecycleEventManager<Plugin> lifecycle = plugin.getLifecycleManager();
        // The tree is built inside the handler, so every firing of the COMMANDS event registers
        // new nodes built from the same services.
        lifecycle.registerEventHandler(LifecycleEvents.COMMANDS, event ->
            event.registrar().register(BccRootCommand.build(services),
                "Roleplay judicial system", BccRootCommand.ALIASES));
    }
}
