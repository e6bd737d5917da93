package com.zendalor.i18n;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Named placeholder values bound into a message template.
 *
 * <p>Every value is stored as a {@link Placeholder}, never spliced into the template text, so a caller-supplied string such as {@code <red>x</red>} renders literally instead of becoming markup. Use {@link #withMarkup} only for text the plugin itself built.
 *
 * <p>Immutable: {@link #with} returns a new instance, so one {@link Placeholders} can be reused across languages and across recipients without one call's values leaking into another.
 */
public final class Placeholders {
    /**
     * One shared empty instance. Since with never changes an instance, every chain starting here
     * leaves it empty.
     */
    private static final Placeholders NONE = new Placeholders(Map.of());

    private final Map<String, TagResolver> resolvers;

    private Placeholders(final Map<String, TagResolver> resolvers) {
        this.resolvers = resolvers;
    }

    /** No placeholders. The usual shape for a message with no interpolation. */
    public static Placeholders none() {
        return NONE;
    }

    /**
     * Each factory starts from NONE and returns a fresh instance with a single binding.
     */
    public static Placeholders of(final String key, final String value) {
        return NONE.with(key, value);
    }

    public static Placeholders of(final String key, final Component value) {
        return NONE.with(key, value);
    }

    public static Placeholders of(final String key, final Number value) {
        return NONE.with(key, value);
    }

    /** Bind {@code key} to a plain string. Treated as unparsed text, so MiniMessage tags in {@code value} are shown, not executed. */
    public Placeholders with(final String key, final String value) {
        Objects.requireNonNull(value, "value");
        // Names are lowercased, so "Player" and "player" are the same binding, and the later with
        // replaces the earlier value.
        final var name = normalise(key);
        return plus(name, Placeholder.unparsed(name, value));
    }

    /** Bind {@code key} to a pre-built component, for example a rendered item display name. */
    public Placeholders with(final String key, final Component value) {
        Objects.requireNonNull(value, "value");
        final var name = normalise(key);
        return plus(name, Placeholder.component(name, value));
    }

    /** Bind {@code key} to a number, inserted as parsed text. */
    public Placeholders with(final String key, final Number value) {
        Objects.requireNonNull(value, "value");
        final var name = normalise(key);
        // Only the number goes through String.valueOf, so 3.5 is inserted as "3.5". The text is
        // parsed as MiniMessage, not treated as unparsed.
        return plus(name, Placeholder.parsed(name, String.valueOf(value)));
    }

    /**
     * Bind {@code key} to MiniMessage markup the plugin itself produced. Parsed as markup, so only ever do this with text that carries no user-supplied content.
     */
    public Placeholders withMarkup(final String key, final String markup) {
        Objects.requireNonNull(markup, "markup");
        final var name = normalise(key);
        return plus(name, Placeholder.parsed(name, markup));
    }

    /** Placeholder names currently bound, in insertion order. */
    public Set<String> names() {
        // Names appear lowercased, as normalise stored them.
        return Collections.unmodifiableSet(resolvers.keySet());
    }

    public boolean isEmpty() {
        return resolvers.isEmpty();
    }

    /** The resolver {@link MessageService} hands to {@code MiniMessage.deserialize}. */
    public TagResolver toResolver() {
        // With nothing bound, an empty resolver, so tags in the template stay unresolved.
        if (resolvers.isEmpty()) return TagResolver.empty();
        return TagResolver.resolver(resolvers.values());
    }

    private Placeholders plus(final String name, final TagResolver resolver) {
        // Copy-on-write: each with copies every existing binding, so the receiver never changes.
        final var copy = new LinkedHashMap<>(resolvers);
        // Rebinding an existing name replaces its resolver but keeps its original position in the
        // order.
        copy.put(name, resolver);
        return new Placeholders(Collections.unmodifiableMap(copy));
    }

    private static String normalise(final String key) {
        Objects.requireNonNull(key, "key");
        // Blank names such as "" or "  " are rejected.
        if (key.isBlank()) throw new IllegalArgumentException("a placeholder name cannot be blank");
        // Locale.ROOT keeps the lowercasing independent of the default locale; in Turkish, for
        // example, "I" would not lower to "i".
        return key.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return "Placeholders" + resolvers.keySet();
    }
}
