package com.zendalor.platform.paper;

import com.zendalor.platform.WorkToolBlueprint;
import com.zendalor.platform.WorkToolDressing;

import io.papermc.paper.block.BlockPredicate;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ItemAdventurePredicate;
import io.papermc.paper.datacomponent.item.TooltipDisplay;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.set.RegistrySet;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Dresses a work tool with Paper's item components and tooltip. */
public final class PaperWorkToolDressing implements WorkToolDressing {

    /**
     * Changes and returns the same stack. CAN_BREAK only restricts breaking in adventure mode; in
     * other modes the player can break anything.
     */
    @Override
    public ItemStack dress(ItemStack stack, WorkToolBlueprint blueprint) {
        // Limit the blocks this tool can break in adventure mode to the task's blocks.
        stack.setData(DataComponentTypes.CAN_BREAK, ItemAdventurePredicate.itemAdventurePredicate()
                .addPredicate(BlockPredicate.predicate()
                        .blocks(RegistrySet.keySetFromValues(
                                RegistryKey.BLOCK,
                                blueprint.breakable().stream().map(Material::asBlockType).toList()))
                        .build())
                .build());
        // ITEM_NAME is the base name, not a custom one. It shows without the italics of a renamed
        // item, and an anvil rename does not remove it.
        stack.setData(DataComponentTypes.ITEM_NAME, blueprint.displayName());
        // The issued tool never wears out.
        stack.setData(DataComponentTypes.UNBREAKABLE);
        // Hide the can-break and unbreakable lines from the tooltip.
        stack.setData(DataComponentTypes.TOOLTIP_DISPLAY, TooltipDisplay.tooltipDisplay()
                .addHiddenComponents(DataComponentTypes.CAN_BREAK, DataComponentTypes.UNBREAKABLE)
                .build());
        return stack;
    }
}
