package com.zendalor.platform.paper;

import com.zendalor.i18n.MessageService;
import com.zendalor.i18n.Messenger;
import com.zendalor.i18n.Placeholders;
import com.zendalor.i18n.Recipient;
import com.zendalor.platform.AudienceResolver;

import java.util.Objects;

import net.kyori.adventure.text.Component;

/**
 * The Bukkit half of {@link Messenger}: owns all rendering so features never touch the i18n bundle.
 *
 * <p>Each message is rendered for the recipient it goes to; a broadcast renders it once per
 * receiving player.
 *
 * <p>Broadcasting selects by <strong>permission</strong>, so who hears an event is an operator
 * decision rather than a plugin default.
 */
public final class BukkitMessenger implements Messenger {

    private final MessageService messages;
    private final AudienceResolver audiences;

    public BukkitMessenger(MessageService messages, AudienceResolver audiences) {
        this.messages = Objects.requireNonNull(messages, "messages");
        this.audiences = Objects.requireNonNull(audiences, "audiences");
    }

    @Override
    public void send(Recipient to, String key, Placeholders placeholders) {
        // Rendered for this recipient, so the text follows their locale.
        sendComponent(to, messages.render(to, key, placeholders));
    }

    @Override
    public void send(Recipient to, String key) {
        // Same as above, without placeholders.
        sendComponent(to, messages.render(to, key));
    }

    @Override
    public void sendComponent(Recipient to, Component message) {
        Objects.requireNonNull(to, "to");
        Objects.requireNonNull(message, "message");
        // A recipient with no audience, such as one who has gone offline, gets nothing and no
        // error.
        audiences.audienceFor(to.id()).ifPresent(audience -> audience.sendMessage(message));
    }

    @Override
    public void broadcast(String permission, String key, Placeholders placeholders) {
        Objects.requireNonNull(permission, "permission");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(placeholders, "placeholders");
        // Rendered once per permission holder, so each gets their own locale. The cost grows with
        // the number of holders.
        audiences.holdersOf(permission).forEach(player -> {
            // Wrapped so the renderer can read this player's locale.
            Recipient recipient = BukkitRecipient.of(player);
            player.sendMessage(messages.render(recipient, key, placeholders));
        });
    }
}
