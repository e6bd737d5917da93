package com.zendalor.platform.paper;

import com.zendalor.domain.model.PlatformLocation;
import com.zendalor.platform.LocationCodec;
import com.zendalor.platform.PlayerLookup;
import com.zendalor.platform.TeleportPort;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Asynchronous Paper player teleport through a {@link PlayerLookup}.
 *
 * <p>Paper's {@code teleportAsync} loads the destination chunk first. An offline player or a
 * destination that cannot be converted completes with {@code false}.
 */
public final class PaperTeleportAdapter implements TeleportPort {

    private final PlayerLookup players;
    private final LocationCodec locations;

    public PaperTeleportAdapter(PlayerLookup players, LocationCodec locations) {
        this.players = Objects.requireNonNull(players, "players");
        this.locations = Objects.requireNonNull(locations, "locations");
    }

    @Override
    public CompletableFuture<Boolean> teleport(UUID playerId, PlatformLocation destination) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(destination, "destination");
        // False comes two ways: the player is offline, or the codec cannot convert the
        // destination. Either way the future is already complete, so callers handle both outcomes
        // alike.
        return players.online(playerId)
                .flatMap(player -> locations.toBukkit(destination).map(player::teleportAsync))
                .orElseGet(() -> CompletableFuture.completedFuture(Boolean.FALSE));
    }
}
