package com.zendalor.listener;

import com.zendalor.domain.model.BlockPosition;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Whether a block break is work the inmate was assigned, and so not a jailbreak.
 */
@FunctionalInterface
public interface WorkExemption {

    /** Exempts no break at all. */
    WorkExemption NONE = (inmate, blockKey, at, heldTask) -> false;

    /**
     * True when the break is the inmate's own to make, and so is not a jailbreak.
     *
     * @param inmate    the inmate breaking it
     * @param blockKey  the block's material key
     * @param at        where the block stands
     * @param heldTask  the work task the inmate is holding, when holding one
     */
    boolean isAssignedWork(UUID inmate, String blockKey, BlockPosition at,
                                  @Nullable String heldTask);
}
