// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.event.player;

import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** A player chats; fired off the main thread. Cancelled, nobody sees the message. */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Set<Audience> viewers;
    private final Component message;
    private boolean cancelled;

    /** @param viewers who will see it; kept, not copied, so listeners may remove from it */
    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(player, async);
        this.viewers = Objects.requireNonNull(viewers, "viewers");
        this.message = Objects.requireNonNull(message, "message");
    }

    public Set<Audience> viewers() {
        return viewers;
    }

    public Component message() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
