package com.zendalor.platform;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Hands a sequence of stacks to a {@link Player}.
 *
 * <p>Bukkit's {@code Inventory#addItem} returns the stacks that did not fit
 * rather than keeping them; those are dropped at the player's feet instead of
 * being lost.
 */
public final class ItemHandover {

    private ItemHandover() {
    }

    /**
     * Hands the stacks over, dropping the overflow beside the player.
     *
     * <p>Must be called on the thread that owns the player.
     *
     * @param player who to hand them to
     * @param items  what to hand over, in order
     * @return the number of stacks that did not fit and were dropped instead
     */
    public static int give(final Player player, final Collection<ItemStack> items) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(items, "items");

        // The copy fixes the order of the stacks and rejects a null stack.
        final List<ItemStack> stacks = List.copyOf(items);
        if (stacks.isEmpty()) {
            return 0;
        }

        // addItem maps each argument index to what was left of that stack, so the values are only
        // the leftovers.
        final Collection<ItemStack> overflow = player.getInventory()
                .addItem(stacks.toArray(ItemStack[]::new)).values();
        if (overflow.isEmpty()) {
            return 0;
        }

        // without a location there is nowhere to drop the overflow
        final Location feet = player.getLocation();
        if (feet == null) {
            return 0;
        }

        for (final ItemStack left : overflow) {
            feet.getWorld().dropItem(feet, left);
        }
        // This counts leftover stacks, not items. If two of three stacks only partly fit, the
        // result is 2.
        return overflow.size();
    }
}
