/*
 * Answers questions about players by id or name. Names and ids pass straight to the lookup. Online
 * status, location and permission come from the live player object and fall back to false or empty
 * when the player is offline. Locations are turned into the platform-neutral form through the
 * codec.
 */
package com.zendalor.platform.paper;

import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.platform.LocationCodec;
import com.zendalor.platform.PlayerDirectory;
import com.zendalor.platform.PlayerLookup;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Reads online players through a {@link PlayerLookup}, mapping the Bukkit entity to platform-neutral data
 * via a {@link LocationCodec} — all in the platform layer.
 */
public final class BukkitPlayerDirectory implements PlayerDirectory {

    private final PlayerLookup players;
    private final LocationCodec locations;

    public BukkitPlayerDirectory(PlayerLookup players, LocationCodec locations) {
        this.players = Objects.requireNonNull(players, "players");
        this.locations = Objects.requireNonNull(locations, "locations");
    }

    @Override
    public Optional<String> nameOf(UUID playerId) {
        return players.nameOf(playerId);
    }

    @Override
    public Optional<UUID> idOf(String name) {
        return players.idOf(name);
    }

    @Override
    public boolean isOnline(UUID playerId) {
        return players.online(playerId).isPresent();
    }

    @Override
    public Optional<PlatformLocation> locationOf(UUID playerId) {
        return players.online(playerId).map(Player::getLocation).map(locations::fromBukkit);
    }

    @Override
    public Collection<UUID> onlinePlayers() {
        // Reads Bukkit's online list directly rather than through the lookup. The result is an
        // unmodifiable snapshot that later joins or quits do not change.
        return Bukkit.getOnlinePlayers().stream().map(Player::getUniqueId).toList();
    }

    @Override
    public boolean hasPermission(UUID playerId, String permission) {
        Objects.requireNonNull(permission, "permission");
        // An offline player counts as lacking every permission.
        return players.online(playerId)
                .map(player -> player.hasPermission(permission))
                .orElse(false);
    }
}
