package com.zendalor.platform;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Resolves a player id to a live player or a name, and a name back to an id,
 * at the moment of the call.
 */
public final class PlayerLookup {

    /**
     * The live {@link Player}, if they are online.
     *
     * @param playerId the player id
     * @return the player, or empty when offline
     */
    public Optional<Player> online(final UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // getPlayer returns null for an offline player.
        return Optional.ofNullable(Bukkit.getPlayer(playerId));
    }

    /**
     * The player's name, as the server knows it.
     *
     * @param playerId the player id
     * @return their name, or empty when the server has no name for them
     */
    public Optional<String> nameOf(final UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        // getOfflinePlayer always returns a player object, but getName is null when the server has
        // never seen this id.
        return Optional.ofNullable(Bukkit.getOfflinePlayer(playerId).getName());
    }

    /**
     * The id a name resolves to, for a player the server already has cached.
     *
     * <p>The cached look-up is used so that no profile look-up is made on the
     * calling thread.
     *
     * @param name the name as typed
     * @return the id it names, or empty when the server has never met that name
     */
    public Optional<UUID> idOf(final String name) {
        Objects.requireNonNull(name, "name");
        // This is null when the server has no cached profile for the name. No look-up is made in
        // that case.
        return Optional.ofNullable(Bukkit.getOfflinePlayerIfCached(name))
                .map(OfflinePlayer::getUniqueId);
    }

}
