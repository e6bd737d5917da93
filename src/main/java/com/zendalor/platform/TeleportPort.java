package com.zendalor.platform;

import com.zendalor.domain.model.PlatformLocation;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Teleports a player, without exposing the teleport mechanism to its callers.
 *
 * <p>Teleporting is asynchronous, so the result arrives as a future.
 */
public interface TeleportPort {

    /**
     * Teleports the player.
     *
     * @param playerId    the player to move
     * @param destination where to move them
     * @return a future resolving to {@code true} when the teleport succeeded
     */
    CompletableFuture<Boolean> teleport(UUID playerId, PlatformLocation destination);
}
