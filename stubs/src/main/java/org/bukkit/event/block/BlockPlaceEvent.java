// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.block;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player places a block; cancelled, it is not placed. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    private final Player player;

    /** @param placed the block as it will stand once placed */
    public BlockPlaceEvent(Block placed, Player player) {
        super(placed);
        this.player = Objects.requireNonNull(player, "player");
    }

    public Player getPlayer() {
        return player;
    }
}
