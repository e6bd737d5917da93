package com.zendalor.listener;

import com.zendalor.domain.model.BlockPosition;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * What a jailed player is doing with a block: which one, where, and what task
 * the held tool names.
 *
 * @param blockKey the platform-neutral block identifier
 * @param at where in the world the block is
 * @param heldTask the task named by the item in the hand, or {@code null}
 */
public record WorkContext(
        String blockKey, BlockPosition at, @Nullable String heldTask) {

    /**
     * Creates the context, requiring the block key and position.
     */
    public WorkContext {
        // The key and position are always needed for the exemption check. A null task only means
        // the held item names no task.
        Objects.requireNonNull(blockKey, "blockKey");
        Objects.requireNonNull(at, "at");
    }
}
