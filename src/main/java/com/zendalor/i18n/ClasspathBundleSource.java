package com.zendalor.i18n;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Reads the translations shipped inside the plugin jar, under {@code lang/} by convention.
 *
 * <p>The locale set is fixed at construction rather than discovered by listing the classpath.
 */
public final class ClasspathBundleSource implements BundleSource {
    /** Where the translations live inside the jar. */
    public static final String DEFAULT_BASE_PATH = "lang";

    private final ClassLoader loader;
    private final String basePath;
    private final Set<Locale> locales;

    public ClasspathBundleSource(final ClassLoader loader, final String basePath, final Set<Locale> locales) {
        this.loader = Objects.requireNonNull(loader, "loader");
        this.basePath = Objects.requireNonNull(basePath, "basePath");
        // Set.copyOf makes an unmodifiable copy and rejects null elements. Its iteration order is
        // unspecified, so the order of the set passed in is not kept.
        this.locales = Set.copyOf(Objects.requireNonNull(locales, "locales"));
    }

    /** The bundles this plugin ships: {@code en_US} and {@code it_IT}. */
    public static ClasspathBundleSource shipped(final ClassLoader loader) {
        // Only en_US and it_IT are looked up. A file for any other locale under lang/ is never
        // opened by this source.
        return new ClasspathBundleSource(loader, DEFAULT_BASE_PATH, new LinkedHashSet<>(shippedLocales()));
    }

    /** Locales {@link #shipped} must be able to load, English first. */
    public static List<Locale> shippedLocales() {
        return List.of(Locale.US, Locale.ITALY);
    }

    @Override
    public Set<Locale> locales() {
        return locales;
    }

    @Override
    public Optional<Reader> open(final Locale locale) {
        Objects.requireNonNull(locale, "locale");
        // For example Locale.US resolves to "lang/en_US.yml". getResourceAsStream returns null for
        // a missing resource, which becomes Optional.empty().
        final var stream = loader.getResourceAsStream(basePath + "/" + Locales.fileName(locale) + ".yml");
        // The charset is fixed to UTF-8 so non-ASCII translations decode the same whatever the
        // platform default.
        return stream == null
                ? Optional.empty()
                : Optional.of(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    @Override
    public String describe() {
        return "jar:" + basePath;
    }
}
