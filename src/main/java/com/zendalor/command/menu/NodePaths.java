package com.zendalor.command.menu;

import com.mojang.brigadier.tree.CommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Walks the plugin's command tree by child names.
 */
public final class NodePaths {

    private NodePaths() {
    }

    /**
     * The node at the end of a path of child names, or empty when any step has
     * no such child. An empty path is the start node itself.
     */
    public static Optional<CommandNode<CommandSourceStack>> resolve(
            final CommandNode<CommandSourceStack> root, final List<String> path) {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(path, "path");
        CommandNode<CommandSourceStack> at = root;
        for (String name : path) {
            CommandNode<CommandSourceStack> next = at.getChild(name);
            if (next == null) {
                // A missing child ends the walk. A path never resolves to the deepest node it did
                // find.
                return Optional.empty();
            }
            at = next;
        }
        return Optional.of(at);
    }

    /**
     * Whether every node on a path both exists and would let this source use
     * it. The start node itself is checked too.
     */
    public static boolean canUse(
            final CommandNode<CommandSourceStack> root, final List<String> path,
            final CommandSourceStack source) {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(source, "source");
        // The start node is checked first, so even an empty path needs the source to be allowed on
        // the root.
        if (!root.canUse(source)) {
            return false;
        }
        CommandNode<CommandSourceStack> at = root;
        for (String name : path) {
            CommandNode<CommandSourceStack> next = at.getChild(name);
            // A missing node counts as unusable. One denied node anywhere on the way fails the
            // whole path.
            if (next == null || !next.canUse(source)) {
                return false;
            }
            at = next;
        }
        return true;
    }
}
