// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.player;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player typed a command; fired before it runs. */
public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {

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

    private final String message;

    /** @param message the line as typed, leading slash included */
    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = Objects.requireNonNull(message, "message");
    }

    public String getMessage() {
        return message;
    }
}
