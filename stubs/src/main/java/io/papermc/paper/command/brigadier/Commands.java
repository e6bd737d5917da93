// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** The registrar for Brigadier commands, handed out by {@code LifecycleEvents.COMMANDS}. */
public interface Commands {

    static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * Adds the node to the server's root, with an alias node redirecting to it for each alias
     * that is free. Returns the labels that were registered.
     */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, @Nullable String description,
                         Collection<String> aliases);
}
