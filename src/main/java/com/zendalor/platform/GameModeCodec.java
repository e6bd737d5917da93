package com.zendalor.platform;

import com.zendalor.domain.model.PlayMode;

import java.util.Objects;

import org.bukkit.GameMode;

/**
 * Converts between the domain's portable {@link PlayMode} and Bukkit's
 * {@link GameMode}.
 *
 * <p>Written as exhaustive switches rather than as {@link Enum#name()} look-ups,
 * so that a mode added on either side stops compiling here instead of arriving at
 * runtime as a mode the other side has no name for.
 */
public final class GameModeCodec {

    /**
     * Names for the domain the mode a player is in.
     *
     * @param mode the player's current mode
     * @return the domain name for it
     */
    public PlayMode fromBukkit(final GameMode mode) {
        Objects.requireNonNull(mode, "mode");
        // There must be one case for each GameMode. With no default, a missing case is a compile
        // error.
        return switch (mode) {
            case SURVIVAL -> PlayMode.SURVIVAL;
            case CREATIVE -> PlayMode.CREATIVE;
            case ADVENTURE -> PlayMode.ADVENTURE;
            case SPECTATOR -> PlayMode.SPECTATOR;
        };
    }

    /**
     * The Bukkit mode for the mode the domain chose.
     *
     * @param mode the mode the domain chose
     * @return the Bukkit mode for it
     */
    public GameMode toBukkit(final PlayMode mode) {
        Objects.requireNonNull(mode, "mode");
        // There must be one case for each PlayMode, for the same reason.
        return switch (mode) {
            case SURVIVAL -> GameMode.SURVIVAL;
            case CREATIVE -> GameMode.CREATIVE;
            case ADVENTURE -> GameMode.ADVENTURE;
            case SPECTATOR -> GameMode.SPECTATOR;
        };
    }
}
