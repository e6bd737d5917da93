/*
 * Reads and changes the game mode of an online player found by id. It converts between the domain
 * play mode and Bukkit's game mode through the codec, and gives empty or false for an offline
 * player.
 */
package com.zendalor.platform.paper;

import com.zendalor.domain.model.PlayMode;
import com.zendalor.platform.GameModeCodec;
import com.zendalor.platform.GameModePort;
import com.zendalor.platform.PlayerLookup;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Reads and sets an online player's Bukkit game mode through a {@link PlayerLookup}, translating
 * through a {@link GameModeCodec}.
 */
public final class PaperGameModeAdapter implements GameModePort {

    private final PlayerLookup players;
    private final GameModeCodec modes;

    public PaperGameModeAdapter(PlayerLookup players, GameModeCodec modes) {
        this.players = Objects.requireNonNull(players, "players");
        this.modes = Objects.requireNonNull(modes, "modes");
    }

    @Override
    public Optional<PlayMode> modeOf(UUID playerId) {
        return players.online(playerId).map(Player::getGameMode).map(modes::fromBukkit);
    }

    @Override
    public boolean setMode(UUID playerId, PlayMode mode) {
        Objects.requireNonNull(mode, "mode");
        // true means the mode was asked for, not that it changed. A change that a listener cancels
        // still reports true.
        return players.online(playerId).map(player -> {
            player.setGameMode(modes.toBukkit(mode));
            return true;
        }).orElse(false);
    }
}
