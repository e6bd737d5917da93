package com.zendalor.platform;

import org.bukkit.inventory.ItemStack;

/**
 * Dresses a work tool stack according to its blueprint.
 */
@FunctionalInterface
public interface WorkToolDressing {
    /**
     * This applies the blueprint to the stack and returns the stack to hand out.
     */
    ItemStack dress(ItemStack stack, WorkToolBlueprint blueprint);
}
