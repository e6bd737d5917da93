package com.zendalor.platform;

import com.zendalor.i18n.ConsoleRecipient;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Resolves the adventure {@link Audience} for a platform-side target.
 *
 * <p>The console recipient resolves to the console sender; any other recipient
 * resolves to the online player with that id.
 */
public final class AudienceResolver {

    private final PlayerLookup players;

    /**
     * @param players answers who is online right now
     */
    public AudienceResolver(final PlayerLookup players) {
        this.players = Objects.requireNonNull(players, "players");
    }

    /**
     * The audience a message for the given recipient belongs to.
     *
     * @param recipientId the recipient's id
     * @return the audience, or empty when they have left
     */
    public Optional<Audience> audienceFor(final UUID recipientId) {
        Objects.requireNonNull(recipientId, "recipientId");

        // The console is checked first, because it is not an online player and the player lookup
        // would not find it.
        if (ConsoleRecipient.CONSOLE_ID.equals(recipientId)) {
            return Optional.of(Bukkit.getConsoleSender());
        }

        // a Paper Player is itself an Audience
        return players.online(recipientId).map(Audience.class::cast);
    }

    /**
     * Every online player currently holding a permission, read afresh on each call.
     *
     * @param permission the permission node
     * @return those holding it, in the server's own order
     */
    public List<? extends Player> holdersOf(final String permission) {
        Objects.requireNonNull(permission, "permission");

        // This reads the server's online players on each call. It is empty when no one holds the
        // permission.
        return Bukkit.getOnlinePlayers().stream()
                .filter(player -> player.hasPermission(permission))
                .toList();
    }
}
