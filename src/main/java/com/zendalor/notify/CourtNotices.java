package com.zendalor.notify;

import com.zendalor.i18n.MessageService;
import com.zendalor.i18n.Messenger;
import com.zendalor.i18n.Placeholders;
import com.zendalor.i18n.Recipient;
import com.zendalor.platform.PlayerDirectory;
import com.zendalor.platform.PluginLog;
import com.zendalor.util.Futures;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

/**
 * Who is told a thing, in whose words.
 *
 * <p>Every delivery runs on the global executor without making the caller wait, and a
 * delivery that fails is logged. A player who is not online is passed over, and each
 * reader is spoken to in their own language.
 */
public final class CourtNotices {

    private final Messenger messenger;
    private final MessageService messages;
    private final Function<UUID, Optional<Recipient>> recipients;
    private final PlayerDirectory players;
    private final Executor global;
    private final PluginLog log;

    /**
     * @param messenger  renders and delivers a message in a recipient's language
     * @param messages   renders a message without delivering it
     * @param recipients a player, live, as somebody that can be told things
     * @param players    names a player, and counts who may hear an announcement
     * @param global     where deliveries run
     * @param log        where a failed delivery is logged
     */
    public CourtNotices(final Messenger messenger,
                        final MessageService messages,
                        final Function<UUID, Optional<Recipient>> recipients,
                        final PlayerDirectory players,
                        final Executor global,
                        final PluginLog log) {
        this.messenger = Objects.requireNonNull(messenger, "messenger");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.recipients = Objects.requireNonNull(recipients, "recipients");
        this.players = Objects.requireNonNull(players, "players");
        this.global = Objects.requireNonNull(global, "global");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Tells one player. Quietly does nothing when they are not there to hear it.
     *
     * @param player  who, by id
     * @param key     the bundle key of the line
     * @param values  what the line is filled in with
     */
    public void tell(final UUID player, final String key, final Placeholders values) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(values, "values");

        // The arguments are checked before the hop, so a null fails in the caller instead of only
        // reaching the log.
        onGlobal("notify " + player + " of " + key, () -> deliver(player, key, values));
    }

    /**
     * Tells one player a line that carries no values.
     *
     * @param player  who, by id
     * @param key     the bundle key of the line
     */
    public void tell(final UUID player, final String key) {
        tell(player, key, Placeholders.none());
    }

    /**
     * Tells a set of players the same line, each in their own language.
     *
     * <p>A player who is not there is passed over, and the rest are told.
     *
     * @param players the readers, by id
     * @param key     the bundle key of the line
     * @param values  what the line is filled in with
     */
    public void tell(final Collection<UUID> players,
                     final String key,
                     final Placeholders values) {
        Objects.requireNonNull(players, "players");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(values, "values");

        // The caller's collection is copied here, on the caller's thread, so changes made to it
        // after this call do not change who is told. List.copyOf also rejects a null id at once
        // instead of on the executor.
        final Collection<UUID> audience = List.copyOf(players);

        onGlobal("notify " + audience.size() + " of " + key, () -> {
            // A throw while telling one reader ends the loop here too. Readers later in the list
            // are then not told.
            for (final UUID player : audience) {
                deliver(player, key, values);
            }
        });
    }

    /**
     * Tells a set of players the same line, with values worked out for each of them.
     *
     * <p>Each reader is offered to {@code perRecipient}, so a word filled into the line
     * can be rendered in that reader's own language.
     *
     * <p>A player who is not there is passed over, and the rest are told.
     *
     * @param players      the readers, by id
     * @param key          the bundle key of the line
     * @param perRecipient the values for one reader
     */
    public void tell(final Collection<UUID> players,
                     final String key,
                     final Function<Recipient, Placeholders> perRecipient) {
        Objects.requireNonNull(players, "players");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(perRecipient, "perRecipient");

        final Collection<UUID> audience = List.copyOf(players);

        // The per-reader values are worked out on the global executor, once for each reader found
        // online. A reader who is not there is skipped before perRecipient is called for them.
        onGlobal("notify " + audience.size() + " of " + key, () -> {
            for (final UUID player : audience) {
                // If perRecipient or a send throws, the loop ends and the readers after it are not
                // told. The failure reaches the log through onGlobal.
                recipients.apply(player).ifPresent(recipient
                        -> messenger.send(recipient, key, perRecipient.apply(recipient)));
            }
        });
    }

    /**
     * Tells everyone holding a permission, each in their own language.
     *
     * @param permission the permission that marks the audience
     * @param key        the bundle key of the line
     * @param values     what the line is filled in with
     */
    public void announce(final String permission,
                         final String key,
                         final Placeholders values) {
        Objects.requireNonNull(permission, "permission");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(values, "values");

        onGlobal("announce " + key, () -> messenger.broadcast(permission, key, values));
    }

    /**
     * Tells everyone holding a permission, with values worked out for each of them.
     *
     * <p>The audience is read when this is called, and each reader is offered to
     * {@code perRecipient}, so a word filled into the line is spoken in their own language.
     *
     * @param permission   the permission that marks the audience
     * @param key          the bundle key of the line
     * @param perRecipient the values for one reader
     */
    public void announce(final String permission,
                         final String key,
                         final Function<Recipient, Placeholders> perRecipient) {
        Objects.requireNonNull(permission, "permission");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(perRecipient, "perRecipient");

        // The audience is read now, on the caller's thread, before the hop to the global executor.
        // A player who gains the permission before delivery is not told.
        tell(holdersOf(permission), key, perRecipient);
    }

    /**
     * The online players holding the permission, in the directory's order. When no one holds it
     * the list is empty and the tell reaches nobody.
     */
    private List<UUID> holdersOf(final String permission) {
        return players.onlinePlayers().stream()
                .filter(player -> players.hasPermission(player, permission))
                .toList();
    }

    /**
     * A player's name, or their id when the name cannot be had.
     *
     * @param player who
     * @return what to call them
     */
    public String nameOf(final UUID player) {
        Objects.requireNonNull(player, "player");

        // orElseGet builds the id string only when the name is missing.
        return players.nameOf(player).orElseGet(player::toString);
    }

    /**
     * A piece of text, in a reader's own language, without sending it anywhere.
     *
     * <p>For a word about to be filled into a message; carrying it as a component keeps
     * whatever styling it was rendered with.
     *
     * @param to  who is reading
     * @param key the bundle key of the text
     * @return the text, in their language
     */
    public Component word(final Recipient to, final String key) {
        Objects.requireNonNull(to, "to");
        Objects.requireNonNull(key, "key");

        // This renders on the caller's thread and sends nothing.
        return messages.render(to, key);
    }

    /**
     * {@link #word(Recipient, String)} for a player by id, who may not be online.
     *
     * @param player who is reading
     * @param key    the bundle key of the text
     * @return the text, in their language, or empty when there is no one to speak it to
     */
    public Optional<Component> wordFor(final UUID player, final String key) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(key, "key");

        // This is empty when recipients finds no one for the id.
        return recipients.apply(player).map(to -> messages.render(to, key));
    }

    /**
     * Reaches the player and tells them, if they are there to hear it.
     */
    private void deliver(final UUID player, final String key, final Placeholders values) {
        // An absent recipient is passed over without sending or logging anything.
        recipients.apply(player).ifPresent(recipient -> messenger.send(recipient, key, values));
    }

    /**
     * Runs a delivery on the global executor, logging a failure without making the caller
     * wait for it.
     */
    private void onGlobal(final String what, final Runnable delivery) {
        // Both the delivery and its failure are handled on the global executor. The message reads
        // "could not " followed by the description, such as "could not announce
        // case.opened.broadcast".
        Futures.fireAndForget(CompletableFuture.runAsync(delivery, global), log, "could not " + what);
    }
}
