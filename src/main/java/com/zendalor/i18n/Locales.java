package com.zendalor.i18n;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Locale naming conventions shared by every bundle source.
 *
 * <p>File names are {@code language_country} ({@code en_US}), not the BCP-47 hyphen form.
 */
public final class Locales {
    /** The locale used when nothing else matches. */
    public static final Locale FALLBACK = Locale.US;

    private Locales() {}

    /**
     * Parse a locale tag as found in a bundle file name or an operator's {@code default-locale} config. Accepts {@code en}, {@code en_US} and BCP-47 {@code en-US}. Empty when the text does not name one.
     */
    public static Optional<Locale> parse(final String text) {
        Objects.requireNonNull(text, "text");
        final var trimmed = text.trim();
        if (trimmed.isEmpty()) return Optional.empty();

        // The limit of -1 keeps trailing empty parts, so "en_" gives a language "en" with an empty
        // country. "en-US" and "en_US" both split into ["en", "US"].
        final var parts = trimmed.split("[_-]", -1);
        final Locale locale = switch (parts.length) {
            case 1 -> Locale.of(parts[0].toLowerCase(Locale.ROOT));
            case 2 -> Locale.of(parts[0].toLowerCase(Locale.ROOT), parts[1].toUpperCase(Locale.ROOT));
            // The variant is kept exactly as written; only language and country have their case
            // normalised.
            case 3 -> Locale.of(parts[0].toLowerCase(Locale.ROOT), parts[1].toUpperCase(Locale.ROOT), parts[2]);
            // Four or more parts do not name a locale.
            default -> null;
        };
        return Optional.ofNullable(locale);
    }

    /** {@link #parse} with a {@link #FALLBACK} for callers that must always have a locale. */
    public static Locale parseOrFallback(final String text) {
        return parse(text).orElse(FALLBACK);
    }

    /** The file-name form of a locale: {@code en_US}, {@code yue} for a bare language. */
    public static String fileName(final Locale locale) {
        Objects.requireNonNull(locale, "locale");
        // Script and variant are dropped, so language "en", country "US", variant "x" gives
        // "en_US".
        return locale.getCountry().isEmpty()
                ? locale.getLanguage()
                : locale.getLanguage() + "_" + locale.getCountry();
    }

    /** Whether two locales are the same language, regardless of region. */
    public static boolean sameLanguage(final Locale a, final Locale b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        // An empty language never matches, not even another empty language.
        return !a.getLanguage().isEmpty() && a.getLanguage().equals(b.getLanguage());
    }
}
