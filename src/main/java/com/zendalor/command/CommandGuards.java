package com.zendalor.command;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.bukkit.command.CommandSender;

/**
 * Prebuilt {@code requires} predicates over the permissions of a command source's sender.
 */
public final class CommandGuards {

    private CommandGuards() {}

    /** Admits a source whose sender has {@code node}. */
    public static Predicate<CommandSourceStack> permission(String node) {
        // Checked now, so a null node fails when the tree is built rather than on the first
        // permission check.
        Objects.requireNonNull(node, "node");
        return source -> source.getSender().hasPermission(node);
    }

    /**
     * Admits a source whose sender has any one of {@code nodes}.
     */
    public static Predicate<CommandSourceStack> anyPermission(String... nodes) {
        // List.of copies the array and rejects null nodes, so later changes to the caller's array
        // leave the guard unchanged.
        List<String> required = List.of(nodes);
        if (required.isEmpty()) {
            // An empty guard would admit nobody and lock a whole branch away from everyone, quietly.
            throw new IllegalArgumentException("a guard over no nodes would admit nobody");
        }
        return source -> {
            CommandSender sender = source.getSender();
            return required.stream().anyMatch(sender::hasPermission);
        };
    }
}
