package com.zendalor.platform;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jspecify.annotations.Nullable;

/**
 * Stamps an issued work tool with its task, and reads the stamp back.
 *
 * <p>The task is kept in the item's persistent data under one key, so the stamp survives renames,
 * restarts and being moved around, and a tool of the same material the player got elsewhere
 * carries none.
 */
public final class WorkToolMarker {

    private final NamespacedKey key;

    public WorkToolMarker(final NamespacedKey key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    /**
     * Stamps {@code stack} with {@code task}. Changes and returns the same stack; a stack with no
     * meta, such as air, is returned unstamped.
     */
    public ItemStack stamp(final ItemStack stack, final String task) {
        Objects.requireNonNull(stack, "stack");
        Objects.requireNonNull(task, "task");
        final ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, task);
        // getItemMeta hands out a copy, so the stamp reaches the stack only once the meta is set back.
        stack.setItemMeta(meta);
        return stack;
    }

    /** The task the stack was issued for; empty for no stack or one this jail did not issue. */
    public Optional<String> taskOf(final @Nullable ItemStack stack) {
        if (stack == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(stack.getItemMeta())
                .map(meta -> meta.getPersistentDataContainer().get(key, PersistentDataType.STRING));
    }

    /** Whether the stack is a tool this jail issued, for whatever task. */
    public boolean isWorkTool(final @Nullable ItemStack stack) {
        return taskOf(stack).isPresent();
    }
}
