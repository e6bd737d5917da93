package com.zendalor.platform;

import com.zendalor.domain.model.PlatformLocation;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Id/name resolution, online state, location and permissions of players, for
 * code that reasons about players by {@link UUID}.
 */
public interface PlayerDirectory {

    /**
     * The name of a player.
     *
     * @param playerId the player
     * @return their name, or empty when the server has no name for them
     */
    Optional<String> nameOf(UUID playerId);

    /**
     * The id of a named player, as the server remembers them.
     *
     * @param name what they are called
     * @return their id, or empty when the server has never met that name
     */
    Optional<UUID> idOf(String name);

    /**
     * Whether the player is online.
     *
     * @param playerId the player
     * @return whether they are online
     */
    boolean isOnline(UUID playerId);

    /**
     * Where the player is standing, and in which world.
     *
     * @param playerId the player's id
     * @return the position, or empty when it cannot be had
     */
    Optional<PlatformLocation> locationOf(UUID playerId);

    /**
     * Every online player.
     *
     * @return every online player, in the server's own order
     */
    Collection<UUID> onlinePlayers();

    /**
     * Whether a player holds a permission.
     *
     * @param playerId   the player
     * @param permission that permission
     * @return {@code true} when held
     */
    boolean hasPermission(UUID playerId, String permission);
}
