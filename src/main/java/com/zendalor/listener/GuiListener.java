package com.zendalor.listener;

import com.zendalor.gui.BccGui;
import com.zendalor.gui.BccGuiHolder;
import com.zendalor.gui.GuiManager;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jspecify.annotations.Nullable;

/**
 * Routes what a player does inside one of the plugin's screens to that
 * screen's own handlers, and keeps items from being moved in or out of a
 * screen except where the screen accepts them.
 */
public final class GuiListener implements Listener
{
    private final GuiManager guis;
    private final Function<Inventory, Optional<BccGui>> lookup;

    public GuiListener(final GuiManager guis)
    {
        // By default, a screen is recognised by its inventory's holder.
        this(guis, GuiListener::screenBehind);
    }

    /**
     * Builds the listener over a registry and a way of asking which screen
     * each inventory is.
     *
     * <p>The lookup is a seam so the listener can be exercised without real
     * inventory holders.
     *
     * @param guis   the registry screens are remembered in
     * @param lookup which screen an inventory belongs to, if any
     */
    GuiListener(final GuiManager guis, final Function<Inventory, Optional<BccGui>> lookup)
    {
        this.guis = Objects.requireNonNull(guis, "guis");
        this.lookup = Objects.requireNonNull(lookup, "lookup");
    }

    /**
     * Lets through clicks that move a real item the screen accepts; cancels
     * every other click inside a screen and hands clicks in the menu itself to
     * the screen.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onClick(final InventoryClickEvent event)
    {
        // The event's inventory is the top one, so clicks in the player's own inventory below a
        // screen are caught too.
        final Optional<BccGui> found = lookup.apply(event.getInventory());
        if (found.isEmpty())
        {
            return;
        }
        final BccGui screen = found.get();

        final Inventory clicked = event.getClickedInventory();
        // A click outside the window has no clicked inventory, so it counts as neither in the menu
        // nor in the player's own inventory.
        final boolean inMenu = event.getInventory().equals(clicked);
        final boolean inOwnInventory = clicked != null && !inMenu;

        // A click that places a real item is left uncancelled and not
        // dispatched to the screen.
        if (movesARealItem(screen, event.getClick(), inMenu, inOwnInventory, event.getSlot()))
        {
            // A let-through click is left as it stands, so one cancelled earlier by another
            // listener stays cancelled.
            return;
        }

        // The click is cancelled before the clicker is checked, so a non-player cannot move items
        // either.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player viewer))
        {
            return;
        }
        // Clicks outside the menu itself are not the screen's to handle.
        if (!inMenu)
        {
            return;
        }
        // The slot is counted within the menu, since only menu clicks reach here.
        screen.onClick(event.getSlot(), event.getClick(), viewer);
    }

    /**
     * Tells whether a click is one left to move a real item rather than be
     * handled by the menu.
     *
     * <p>Only screens that accept items allow this, and only plain clicks:
     * shift, number-key, off-hand swap and double clicks are never let
     * through. In the menu only deposit slots qualify; outside it, only the
     * player's own inventory.
     *
     * @param screen          whose window this is
     * @param click           how the player clicked
     * @param inMenu          whether the click landed in the menu
     * @param inOwnInventory  whether the click landed in the player's own inventory
     * @param slot            the slot clicked
     * @return whether the click may move the item
     */
    static boolean movesARealItem(
            final BccGui screen,
            final ClickType click,
            final boolean inMenu,
            final boolean inOwnInventory,
            final int slot)
    {
        if (!screen.acceptsItems())
        {
            return false;
        }
        // These clicks move items beyond the clicked slot. A shift-click, for example, sends an
        // item into the menu's first free slot, which may not be a deposit slot.
        if (click.isShiftClick() || click == ClickType.NUMBER_KEY
                || click == ClickType.SWAP_OFFHAND || click == ClickType.DOUBLE_CLICK)
        {
            return false;
        }
        // A click outside the window is never let through, even on an accepting screen.
        return inMenu ? screen.isDepositSlot(slot) : inOwnInventory;
    }

    /**
     * Cancels every drag while one of the plugin's screens is open.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onDrag(final InventoryDragEvent event)
    {
        // Drags are refused even on screens that accept items, since one drag can spread over
        // slots that are not deposit slots.
        if (lookup.apply(event.getInventory()).isEmpty())
        {
            return;
        }
        event.setCancelled(true);
    }

    /**
     * Forgets a screen as it closes, however it closes, and tells the screen.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(final InventoryCloseEvent event)
    {
        final Optional<BccGui> found = lookup.apply(event.getInventory());
        if (found.isEmpty())
        {
            return;
        }

        // The screen is forgotten before it is told, and for any closer, so the registry is
        // cleared even if the close handler fails. Only the tracked screen is forgotten: when one
        // screen replaces another, the new one is already tracked as the old one closes.
        final var viewerId = event.getPlayer().getUniqueId();
        if (guis.openFor(viewerId).orElse(null) == found.get())
        {
            guis.forget(viewerId);
        }
        // Only a player is handed to the screen's close handler.
        if (event.getPlayer() instanceof final Player viewer)
        {
            found.get().onClose(viewer);
        }
    }

    /**
     * Names the screen behind an inventory holder, if it is one of ours.
     *
     * <p>Screens are recognised by their holder and never by the window title.
     *
     * @param holder the holder of the open window
     * @return the screen, or empty if the window is not ours
     */
    static Optional<BccGui> screenOf(final @Nullable InventoryHolder holder)
    {
        return holder instanceof final BccGuiHolder tag
                ? Optional.of(tag.gui())
                : Optional.empty();
    }

    /**
     * Asks an open inventory which screen it belongs to, reading its holder
     * without a snapshot.
     */
    private static Optional<BccGui> screenBehind(final Inventory inventory)
    {
        return screenOf(inventory.getHolder(false));
    }
}
