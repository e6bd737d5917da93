package com.zendalor.platform;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;

/**
 * Turns the strings in a {@link WorkToolRequest} into the materials a {@link WorkToolBlueprint}
 * is made of — and skips, rather than fails on, the blocks this server does not have.
 *
 * <p>A task with some blocks that resolve can still be worked on those; a task with none, or a
 * tool material that does not resolve, is refused, and what the operator named is named back
 * to them.
 */
public final class WorkToolResolver {

    private final BlockKeyCodec blocks;
    private final PluginLog log;

    public WorkToolResolver(BlockKeyCodec blocks, PluginLog log) {
        this.blocks = Objects.requireNonNull(blocks, "blocks");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * @return the blueprint, or empty when the request names no tool this server has or no
     *     block it could break — each named to the operator
     */
    public Optional<WorkToolBlueprint> resolve(WorkToolRequest request) {
        Objects.requireNonNull(request, "request");
        // matchMaterial gives null when the name matches no material.
        Material tool = Material.matchMaterial(request.toolMaterial());
        // The tool is checked first. A bad tool material gives one warning and stops before any
        // block key is looked at.
        if (tool == null) {
            log.warn("jail.work.tool-material names '" + request.toolMaterial()
                    + "', which this server does not have; no work tool can be issued");
            return Optional.empty();
        }
        // Kept in order. Two keys that resolve to the same material count once.
        Set<Material> breakable = new LinkedHashSet<>();
        for (String key : request.blockKeys()) {
            Optional<Material> resolved = blocks.materialOf(key);
            if (resolved.isEmpty()) {
                log.warn("work task '" + request.taskKey() + "' names '" + key
                        + "', which is not a block on this server; it will not count");
                // An unknown block is dropped, not fatal. Of three keys with one unknown, the
                // blueprint gets the other two.
                continue;
            }
            breakable.add(resolved.get());
        }
        // Only when every key failed: a tool that could break nothing is not issued.
        if (breakable.isEmpty()) {
            log.warn("work task '" + request.taskKey()
                    + "' names no block this server has; it cannot be worked");
            return Optional.empty();
        }
        return Optional.of(new WorkToolBlueprint(
                request.taskKey(), tool, breakable, request.displayName()));
    }

}
