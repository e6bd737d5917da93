// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.player;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Something a player did or had happen to them. */
public abstract class PlayerEvent extends Event {

    private final Player player;

    protected PlayerEvent(Player player) {
        this(player, false);
    }

    protected PlayerEvent(Player player, boolean async) {
        super(async);
        this.player = Objects.requireNonNull(player, "player");
    }

    public final Player getPlayer() {
        return player;
    }
}
