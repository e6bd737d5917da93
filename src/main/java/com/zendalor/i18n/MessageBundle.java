package com.zendalor.i18n;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The raw, un-interpolated messages of one locale, keyed by stable translation key.
 *
 * <p>No placeholder is substituted and no MiniMessage parsed at this layer: that is {@link MessageService}'s job once a recipient is known.
 */
public final class MessageBundle {
    private final Locale locale;
    private final Map<String, String> messages;

    /**
     * Trusts its map to be unmodifiable already; of, empty and overriddenBy all pass one in.
     */
    private MessageBundle(final Locale locale, final Map<String, String> messages) {
        this.locale = locale;
        this.messages = messages;
    }

    public static MessageBundle of(final Locale locale, final Map<String, String> messages) {
        Objects.requireNonNull(locale, "locale");
        Objects.requireNonNull(messages, "messages");
        // Copies the caller's map, so later changes to it never reach the bundle. The
        // LinkedHashMap keeps the file's key order.
        return new MessageBundle(locale, Collections.unmodifiableMap(new LinkedHashMap<>(messages)));
    }

    /** A bundle with no messages for {@code locale}, so lookups are total rather than null. */
    public static MessageBundle empty(final Locale locale) {
        Objects.requireNonNull(locale, "locale");
        return new MessageBundle(locale, Map.of());
    }

    public Locale locale() {
        return locale;
    }

    /** The raw MiniMessage template for {@code key}, or empty when the bundle does not define it. */
    public Optional<String> raw(final String key) {
        Objects.requireNonNull(key, "key");
        return Optional.ofNullable(messages.get(key));
    }

    /** Every key this bundle defines, for completeness validation. */
    public Set<String> keys() {
        return messages.keySet();
    }

    public boolean contains(final String key) {
        Objects.requireNonNull(key, "key");
        return messages.containsKey(key);
    }

    public int size() {
        return messages.size();
    }

    /**
     * Layer {@code overrides} on top of this bundle: a key it defines wins, every key it does not leaves this one untouched. The result keeps this bundle's locale.
     *
     * @return {@code this} when there is nothing to take from {@code overrides}.
     */
    public MessageBundle overriddenBy(final MessageBundle overrides) {
        Objects.requireNonNull(overrides, "overrides");
        // An empty override layer, such as an empty file, returns the base unchanged with no copy
        // made.
        if (overrides.messages.isEmpty()) return this;

        final var merged = new LinkedHashMap<>(messages);
        // A key in both keeps its base position but takes the override's value, and new keys are
        // appended. For example {a:1, b:2} overridden by {b:3, c:4} gives {a:1, b:3, c:4}.
        merged.putAll(overrides.messages);
        // The locale stays the base's even when the overrides carry a different one.
        return new MessageBundle(locale, Collections.unmodifiableMap(merged));
    }

    @Override
    public String toString() {
        return "MessageBundle[" + locale + ", " + messages.size() + " keys]";
    }
}
