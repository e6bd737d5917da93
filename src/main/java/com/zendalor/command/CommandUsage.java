package com.zendalor.command;

import com.zendalor.i18n.Placeholders;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Objects;

/**
 * Makes command tree nodes answer with a {@code command.usage} line when parsing stops at them.
 *
 * <p>Holds no state beyond its collaborators.
 */
final class CommandUsage {

    private final CommandServices services;

    CommandUsage(CommandServices services) {
        this.services = Objects.requireNonNull(services, "services");
    }

    /** Makes {@code node} reply with {@code usage} when executed. */
    <B extends ArgumentBuilder<CommandSourceStack, B>> B on(B node, String usage) {
        Objects.requireNonNull(node, "node");
        Objects.requireNonNull(usage, "usage");
        // Brigadier keeps one executor per node, so this replaces any executor set earlier, and a
        // later executes() call replaces this usage reply.
        return node.executes(context -> show(context, usage));
    }

    /** Replies {@code command.usage} and succeeds. */
    private int show(CommandContext<CommandSourceStack> context, String usage) {
        services.responder(context.getSource()).send("command.usage", Placeholders.of("usage", usage));
        // Showing usage counts as a success, so Brigadier reports no failure of its own alongside
        // the usage line.
        return Command.SINGLE_SUCCESS;
    }
}
