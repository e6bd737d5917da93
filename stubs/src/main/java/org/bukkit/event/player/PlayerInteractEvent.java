// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.player;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.jspecify.annotations.Nullable;

/** A player clicks, on a block or in the air. */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * In Bukkit, cancelling sets both the block use and item use results to deny, and isCancelled
     * reads the block result; this stub keeps only a plain flag.
     */
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    private final Action action;
    private final @Nullable Block clickedBlock;

    public PlayerInteractEvent(Player player, Action action, @Nullable Block clickedBlock) {
        super(player);
        this.action = Objects.requireNonNull(action, "action");
        this.clickedBlock = clickedBlock;
    }

    public Action getAction() {
        return action;
    }

    public @Nullable Block getClickedBlock() {
        return clickedBlock;
    }
}
