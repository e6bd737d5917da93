/*
 * Adapts a Bukkit player to the messaging recipient type. Id, locale and online status are all
 * read from the wrapped player on each call.
 */
package com.zendalor.platform.paper;

import com.zendalor.i18n.Recipient;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Wraps a Bukkit player so {@link com.zendalor.i18n.Messenger} can target them without core
 * code touching Bukkit types.
 */
public final class BukkitRecipient implements Recipient {

    private final Player player;

    public BukkitRecipient(Player player) {
        this.player = Objects.requireNonNull(player, "player");
    }

    public static BukkitRecipient of(Player player) {
        return new BukkitRecipient(player);
    }

    /** The underlying player. */
    public Player player() {
        return player;
    }

    @Override
    public UUID id() {
        return player.getUniqueId();
    }

    @Override
    public Locale locale() {
        // Read fresh on each call, so messages follow a change of client language without wrapping
        // the player again.
        return player.locale();
    }

    @Override
    public boolean isOnline() {
        // The wrapper keeps the player object, so this can report false once the player has left.
        return player.isOnline();
    }

    @Override
    public String toString() {
        return "BukkitRecipient[" + player.getName() + "]";
    }
}
