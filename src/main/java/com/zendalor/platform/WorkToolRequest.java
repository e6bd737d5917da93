package com.zendalor.platform;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

/**
 * What a work task needs from a tool: the item, the blocks it may break, and what to call it.
 *
 * <p>The names are carried as {@code String}s and resolved later by {@link WorkToolResolver},
 * which tells the operator about any name this server does not have.
 *
 * @param taskKey stamped into the tool as its identity
 * @param toolMaterial the tool's material, by name
 * @param blockKeys the keys ({@code minecraft:name}) of the blocks the tool may break
 * @param displayName what the tool is called
 */
public record WorkToolRequest(
        String taskKey,
        String toolMaterial,
        Set<String> blockKeys,
        Component displayName) {

    /**
     * Copies the keys into an insertion-ordered set and makes it read-only. Later changes to the
     * caller's set do not reach the request, duplicate keys collapse, and warnings follow the
     * caller's order.
     */
    public WorkToolRequest {
        Objects.requireNonNull(taskKey, "taskKey");
        Objects.requireNonNull(toolMaterial, "toolMaterial");
        Objects.requireNonNull(blockKeys, "blockKeys");
        Objects.requireNonNull(displayName, "displayName");
        blockKeys = Collections.unmodifiableSet(new LinkedHashSet<>(blockKeys));
    }
}
