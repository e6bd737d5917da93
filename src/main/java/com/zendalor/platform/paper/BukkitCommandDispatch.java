/*
 * Runs a command line with an online player, found by id, as its sender.
 */
package com.zendalor.platform.paper;

import com.zendalor.platform.CommandDispatchPort;
import com.zendalor.platform.PlayerLookup;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Runs commands as a specific online player, looking them up by id.
 */
public final class BukkitCommandDispatch implements CommandDispatchPort {

    private final PlayerLookup players;

    public BukkitCommandDispatch(PlayerLookup players) {
        this.players = Objects.requireNonNull(players, "players");
    }

    @Override
    public boolean run(UUID actor, String line) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(line, "line");
        // An offline player yields false without dispatching anything. Otherwise the answer is
        // Bukkit's, which is false, for example, when no such command exists.
        return players.online(actor)
                .map(player -> Bukkit.dispatchCommand(player, line))
                .orElse(false);
    }
}
