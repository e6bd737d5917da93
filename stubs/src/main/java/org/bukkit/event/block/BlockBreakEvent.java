// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.block;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player breaks a block; cancelled, it stays. */
public class BlockBreakEvent extends BlockEvent implements Cancellable {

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
    private boolean dropItems = true;
    /**
     * Bukkit keeps this on BlockExpEvent, the parent of its BlockBreakEvent; this stub extends
     * BlockEvent directly, so the event is no BlockExpEvent here.
     */
    private int expToDrop;

    public BlockBreakEvent(Block block, Player player) {
        super(block);
        this.player = Objects.requireNonNull(player, "player");
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isDropItems() {
        return dropItems;
    }

    public void setDropItems(boolean dropItems) {
        this.dropItems = dropItems;
    }

    public int getExpToDrop() {
        return expToDrop;
    }

    public void setExpToDrop(int exp) {
        this.expToDrop = exp;
    }
}
