package com.zendalor.command;

import com.zendalor.i18n.Placeholders;
import com.zendalor.platform.PlayerDirectory;

import java.util.Optional;
import java.util.UUID;

/**
 * The recurring "name typed on the command line → player, or a reasoned early return" step, in one place.
 *
 * <p>Stateless: only static helpers, and not constructible.
 */
public final class CommandTargets {

    /**
     * Private, so the class cannot be instantiated.
     */
    private CommandTargets() {
    }

    /**
     * The acting player, or {@link Optional#empty()} after replying {@code error.player-only} when the
     * source is not a player.
     */
    static Optional<UUID> actor(CommandResponder to) {
        // The same Optional goes back either way. The error reply is already sent when it is
        // empty, so callers just return and must not send a second error.
        Optional<UUID> player = to.playerId();
        if (player.isEmpty()) {
            to.send("error.player-only");
        }
        return player;
    }

    /**
     * Resolves {@code name} to a player the server knows, or {@link Optional#empty()} after replying
     * {@code error.player-not-found}.
     */
    static Optional<UUID> named(CommandResponder to, PlayerDirectory players, String name) {
        // The not-found reply echoes the name exactly as typed, since no canonical name exists for
        // it.
        Optional<UUID> found = players.idOf(name);
        if (found.isEmpty()) {
            to.send("error.player-not-found", Placeholders.of("player", name));
        }
        return found;
    }

    /** The best name the server has for {@code player} — or their id, when even that is unknown. */
    public static String nameOf(PlayerDirectory players, UUID player) {
        // orElseGet builds the id string only when no name is known, and the result is never empty
        // of a player reference.
        return players.nameOf(player).orElseGet(player::toString);
    }
}
