package com.zendalor.platform;

import com.zendalor.domain.model.PlayMode;

import java.util.Optional;
import java.util.UUID;

/**
 * Reads a player's current game mode and sets it, speaking in
 * {@link PlayMode} rather than Bukkit's enum.
 *
 * <p>Kept an interface so its callers can be tested without a server.
 */
public interface GameModePort {

    /**
     * A player's current game mode, named in portable terms.
     *
     * @param playerId who
     * @return their mode, or empty when it cannot be read
     */
    Optional<PlayMode> modeOf(UUID playerId);

    /**
     * Sets a player's mode.
     *
     * @param playerId who to change
     * @param mode     the mode to put them in
     * @return {@code true} when the mode was set
     */
    boolean setMode(UUID playerId, PlayMode mode);
}
