// Stand-in for the Paper server (a host program) written so ZendaLor can run here: an inventory of item slots.
package standin.server;

import java.util.HashMap;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jspecify.annotations.Nullable;

/** Slots holding stacks (null for empty), a holder and a title. */
class StandinInventory implements Inventory {

    private final @Nullable InventoryHolder holder;
    private final Component title;
    private final @Nullable ItemStack[] slots;

    StandinInventory(@Nullable InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        this.holder = holder;
        this.title = Objects.requireNonNull(title, "title");
        this.slots = new ItemStack[size];
    }

    /** For the player inventory, whose size is fixed. */
    StandinInventory(int size, Component title) {
        this.holder = null;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized @Nullable ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public synchronized void setItem(int slot, @Nullable ItemStack stack) {
        slots[slot] = empty(stack) ? null : stack.clone();
    }

    static boolean empty(@Nullable ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    /** The slots addItem may fill. */
    int storageSize() {
        return slots.length;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = Objects.requireNonNull(stacks[i], "stack");
            int amount = stack.getAmount();
            int max = Math.max(1, stack.getType().getMaxStackSize());
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                ItemStack there = slots[slot];
                if (there != null && there.isSimilar(stack) && there.getAmount() < max) {
                    int moved = Math.min(amount, max - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = stack.clone();
                    placed.setAmount(Math.min(amount, max));
                    slots[slot] = placed;
                    amount -= placed.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public synchronized int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (slots[slot] == null) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public @Nullable InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }

    /** A player's own inventory: 36 storage slots, the main hand being slot 0. */
    static final class OfPlayer extends StandinInventory implements PlayerInventory {

        OfPlayer() {
            // Sized 36 here; Paper's player inventory also holds the armour and off-hand slots, 41
            // in all, so getSize differs.
            super(36, Component.text("Inventory"));
        }

        @Override
        public ItemStack getItemInMainHand() {
            // Always slot 0 here; Paper reads the hotbar slot the player has selected, any of 0 to
            // 8.
            ItemStack held = getItem(0);
            return held == null ? new ItemStack(Material.AIR) : held;
        }
    }
}
