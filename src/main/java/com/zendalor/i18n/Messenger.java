package com.zendalor.i18n;

import net.kyori.adventure.text.Component;

/**
 * Delivers translated chat: {@link MessageService} renders a line, this delivers it.
 */
public interface Messenger {
    /** Render {@code key} for {@code recipient} and send it. */
    void send(Recipient recipient, String key, Placeholders placeholders);

    /**
     * Like the three-argument send, for a message with no placeholders.
     */
    void send(Recipient recipient, String key);

    /** Send an already-rendered component. */
    void sendComponent(Recipient recipient, Component message);

    /** Render {@code key} and send it to every online recipient holding {@code permission}. */
    void broadcast(String permission, String key, Placeholders placeholders);
}
