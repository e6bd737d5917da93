/*
 * Describes a work tool for one task: its material, the blocks it may break and its shown name,
 * checked when built.
 */
package com.zendalor.platform;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public record WorkToolBlueprint(
        String taskKey,
        Material tool,
        Set<Material> breakable,
        Component displayName
) {
    public WorkToolBlueprint {
        Objects.requireNonNull(taskKey, "taskKey");
        Objects.requireNonNull(tool, "tool");
        Objects.requireNonNull(breakable, "breakable");
        Objects.requireNonNull(displayName, "displayName");
        if (breakable.isEmpty()) {
            throw new IllegalArgumentException("a work tool must be able to break something");
        }
        // Copied in the caller's order and wrapped read-only, so later changes to the caller's set
        // never reach the record.
        breakable = Collections.unmodifiableSet(new LinkedHashSet<>(breakable));
    }
}
