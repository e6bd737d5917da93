// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package org.bukkit.event.player;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A dead player comes back; listeners may choose where. */
public class PlayerRespawnEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation) {
        super(player);
        this.respawnLocation = Objects.requireNonNull(respawnLocation, "respawnLocation");
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    public void setRespawnLocation(Location location) {
        // Bukkit also rejects a location without a world, and throws IllegalArgumentException
        // rather than NullPointerException.
        this.respawnLocation = Objects.requireNonNull(location, "location");
    }
}
