package com.zendalor.i18n;

import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Renders a translation key, for a known recipient, into an Adventure {@link Component}.
 *
 * <p>Parsing happens once, with a tag resolver carrying the placeholders, so user-supplied strings bound through {@link Placeholders} are treated as text and cannot become new tags.
 *
 * <p>Stateless and read-only over {@link LocaleManager}.
 */
public final class MessageService {
    private final LocaleManager locales;
    private final MiniMessage miniMessage;

    public MessageService(final LocaleManager locales, final MiniMessage miniMessage) {
        this.locales = Objects.requireNonNull(locales, "locales");
        this.miniMessage = Objects.requireNonNull(miniMessage, "miniMessage");
    }

    public MessageService(final LocaleManager locales) {
        this(locales, MiniMessage.miniMessage());
    }

    /** Render {@code key} for {@code to} with {@code placeholders} substituted. */
    public Component render(final Recipient to, final String key, final Placeholders placeholders) {
        Objects.requireNonNull(to, "to");
        // The language is taken from the recipient's locale at render time.
        return render(to.locale(), key, placeholders);
    }

    /** Render {@code key} for a locale, for callers that have a locale but no {@link Recipient}. */
    public Component render(final Locale locale, final String key, final Placeholders placeholders) {
        Objects.requireNonNull(locale, "locale");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(placeholders, "placeholders");
        // The resolved template is parsed as MiniMessage, and so is a key returned for a missing
        // translation. Only placeholder values go through the resolver.
        return miniMessage.deserialize(locales.resolve(locale, key), placeholders.toResolver());
    }

    public Component render(final Recipient to, final String key) {
        Objects.requireNonNull(to, "to");
        return render(to.locale(), key, Placeholders.none());
    }

    public Component render(final Locale locale, final String key) {
        // The locale and key null checks happen in the overload this delegates to.
        return render(locale, key, Placeholders.none());
    }

    /** Parse a MiniMessage string directly, rather than a translation key, with {@code placeholders} resolved. */
    public Component renderMarkup(final String markup, final Placeholders placeholders) {
        Objects.requireNonNull(markup, "markup");
        Objects.requireNonNull(placeholders, "placeholders");
        // The markup itself is parsed as tags. Only values bound through placeholders stay text.
        return miniMessage.deserialize(markup, placeholders.toResolver());
    }
}
