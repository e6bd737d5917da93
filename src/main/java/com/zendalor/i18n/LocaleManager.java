package com.zendalor.i18n;

import com.zendalor.platform.PluginLog;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Loads language bundles from its sources and answers lookups against them.
 *
 * <p>Lookups read a snapshot of the loaded bundles; {@link #reload} swaps in a fresh one. {@link #reload} layers its sources, so an owner file can override a shipped file key-by-key instead of having to duplicate the whole translation.
 */
public final class LocaleManager {
    private final PluginLog log;
    private final List<BundleSource> sources;

    /**
     * Volatile so a map swapped in by reload is visible to lookup threads without locking. Readers
     * copy the reference once and use only that copy.
     */
    private volatile Map<Locale, MessageBundle> bundles = Map.of();
    private volatile Locale defaultLocale = Locales.FALLBACK;

    public LocaleManager(final PluginLog log, final List<BundleSource> sources) {
        this.log = Objects.requireNonNull(log, "log");
        this.sources = List.copyOf(Objects.requireNonNull(sources, "sources"));
    }

    /**
     * (Re)load every source and swap the result in. A failing source is logged and skipped; one bad file must not erase the others. This does blocking I/O.
     */
    public void reload(final Locale newDefaultLocale) {
        Objects.requireNonNull(newDefaultLocale, "newDefaultLocale");

        // Insertion order follows discovery order. That order decides which bundle bundleFor's
        // same-language loop returns first.
        final var loaded = new LinkedHashMap<Locale, MessageBundle>();
        for (final var locale : discoverLocales()) {
            loadLayered(locale).ifPresent(bundle -> loaded.put(locale, bundle));
        }

        // The empty map is still swapped in, so a reload that finds nothing replaces earlier
        // bundles and every lookup then returns its key.
        if (loaded.isEmpty()) {
            log.severe("No language files could be loaded. Every message will render as its key.");
        }

        bundles = Collections.unmodifiableMap(loaded);
        defaultLocale = newDefaultLocale;
        log.info("Loaded " + loaded.size() + " language(s): " + loaded.keySet());
    }

    /** The locales a message may actually speak. */
    public Set<Locale> available() {
        return bundles.keySet();
    }

    /** The locale serving anyone whose own locale has no bundle; set on every {@link #reload}. */
    public Locale defaultLocale() {
        return defaultLocale;
    }

    /**
     * The bundle for {@code locale}, falling back through language, the configured {@link #defaultLocale}, and finally {@link Locales#FALLBACK}. Never null.
     */
    public MessageBundle bundleFor(final Locale locale) {
        Objects.requireNonNull(locale, "locale");
        // Read once so every step below checks the same map even if reload runs meanwhile.
        final var snapshot = bundles;

        final var exact = snapshot.get(locale);
        if (exact != null) return exact;

        // Same language, different region: no en_GB file but the client said en_GB.
        for (final var entry : snapshot.entrySet()) {
            // The first same-language entry in discovery order wins. For example a request for
            // en_GB gets en_US when that is the first English bundle loaded.
            if (Locales.sameLanguage(entry.getKey(), locale)) return entry.getValue();
        }

        // The configured default only counts if a bundle was actually loaded for it.
        final var configured = snapshot.get(defaultLocale);
        if (configured != null) return configured;

        final var fallback = snapshot.get(Locales.FALLBACK);
        if (fallback != null) return fallback;

        // No file loaded at all: an empty bundle so bundleFor is still total.
        return MessageBundle.empty(locale);
    }

    /**
     * Resolve {@code key} for {@code locale}, walking up to the default and then {@link Locales#FALLBACK} before giving up and returning the key itself. A missing translation must be visible as its key rather than thrown from a command handler.
     */
    public String resolve(final Locale locale, final String key) {
        Objects.requireNonNull(locale, "locale");
        Objects.requireNonNull(key, "key");
        final var snapshot = bundles;
        // Fallback works per key, not per bundle. For example an it_IT bundle lacking one key
        // still shows that key's en_US text, and a key absent everywhere renders as the key.
        return bundleFor(locale).raw(key)
                .or(() -> lookup(snapshot, defaultLocale, key))
                .or(() -> lookup(snapshot, Locales.FALLBACK, key))
                .orElse(key);
    }

    /** Whether any loaded language carries {@code key}. */
    public boolean hasKey(final String key) {
        Objects.requireNonNull(key, "key");
        return bundles.values().stream().anyMatch(bundle -> bundle.contains(key));
    }

    private static Optional<String> lookup(final Map<Locale, MessageBundle> snapshot, final Locale locale, final String key) {
        final var bundle = snapshot.get(locale);
        return bundle == null ? Optional.empty() : bundle.raw(key);
    }

    private Set<Locale> discoverLocales() {
        final var all = new LinkedHashSet<Locale>();
        // The LinkedHashSet drops duplicates, so a locale offered by several sources is loaded
        // once, with all its layers.
        for (final var source : sources) all.addAll(source.locales());
        return all;
    }

    /**
     * Layer every source for one locale in declaration order, later sources overriding earlier keys. Empty when no source has it.
     */
    private Optional<MessageBundle> loadLayered(final Locale locale) {
        MessageBundle merged = null;
        for (final var source : sources) {
            final var layer = readOne(source, locale);
            // The first source that has the locale is the base and each later one overrides it key
            // by key. The merged result keeps the base's locale.
            if (layer.isPresent()) merged = merged == null ? layer.get() : merged.overriddenBy(layer.get());
        }
        return Optional.ofNullable(merged);
    }

    private Optional<MessageBundle> readOne(final BundleSource source, final Locale locale) {
        // A null resource is allowed in try-with-resources and is simply not closed. A present
        // reader is always closed after parsing.
        try (final var reader = source.open(locale).orElse(null)) {
            if (reader == null) return Optional.empty();
            // A parse error skips only this layer; the locale's other sources still merge.
            return MessageBundleLoader.load(locale, reader).fold(
                Optional::of,
                problem -> {
                    log.severe("Ignoring " + Locales.fileName(locale) + ".yml from " + source.describe() + ": " + problem);
                    return Optional.empty();
                }
            );
        } catch (final IOException e) {
            // Catches failures from opening the bundle as well as from closing it.
            log.severe("Cannot read " + Locales.fileName(locale) + ".yml from " + source.describe(), e);
            return Optional.empty();
        }
    }
}
