package com.zendalor.command.menu;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Objects;

/**
 * Finds the plugin's command tree inside a live CommandContext.
 */
public final class MenuTree {

    private MenuTree() {
    }

    /**
     * The {@code bcc} literal node under the context's root node, or
     * {@code null} if the root has no such child.
     */
    public static CommandNode<CommandSourceStack> rootOf(
            final CommandContext<CommandSourceStack> context) {
        Objects.requireNonNull(context, "context");
        // getChild gives null when the root has no bcc child, so callers must check the result
        // before walking from it.
        return context.getRootNode().getChild("bcc");
    }
}
