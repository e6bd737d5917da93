package com.zendalor.i18n;

import com.zendalor.platform.PluginLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Verifies that every language ships the keys {@link MessageService} will ask for.
 *
 * <p>Without this a missing key silently falling back to another language is invisible until a player looks at the chat. Running it against {@link MessageKeys} reports missing and unused keys per language.
 */
public final class MessageBundleValidator {
    private MessageBundleValidator() {}

    /** Completeness of one {@link MessageBundle} against one required-key set. */
    public record Report(Locale locale, Set<String> missing, Set<String> unused) {
        public Report {
            Objects.requireNonNull(locale, "locale");
            // Copies keep the caller's order and make the report immutable.
            missing = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(missing, "missing")));
            unused = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(unused, "unused")));
        }

        /** True when no required key is absent. Unused keys are waste, not a break. */
        public boolean isComplete() {
            return missing.isEmpty();
        }

        /**
         * Stricter than isComplete: an unused key also fails.
         */
        public boolean isExact() {
            return missing.isEmpty() && unused.isEmpty();
        }
    }

    /** Validate every loaded locale against {@link MessageKeys#all()}. */
    public static List<Report> validate(final LocaleManager locales) {
        return validate(locales, MessageKeys.all());
    }

    public static List<Report> validate(final LocaleManager locales, final Set<String> requiredKeys) {
        Objects.requireNonNull(locales, "locales");
        Objects.requireNonNull(requiredKeys, "requiredKeys");
        final var reports = new ArrayList<Report>();
        // Each available locale has its own entry, so bundleFor returns that locale's bundle
        // rather than a fallback. With nothing loaded there are no reports.
        for (final var locale : locales.available()) {
            reports.add(validate(locales.bundleFor(locale), requiredKeys));
        }
        return List.copyOf(reports);
    }

    public static Report validate(final MessageBundle bundle, final Set<String> requiredKeys) {
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(requiredKeys, "requiredKeys");

        // Missing keys are listed in the order the required set iterates.
        final var missing = new LinkedHashSet<String>();
        for (final var key : requiredKeys) {
            if (!bundle.contains(key)) missing.add(key);
        }

        // For example a bundle {a, b, x} checked against {a, b, c} gives missing {c} and unused
        // {x}.
        final var unused = new LinkedHashSet<>(bundle.keys());
        unused.removeAll(requiredKeys);

        return new Report(bundle.locale(), missing, unused);
    }

    /**
     * Validate and log. A missing key is logged at {@code warn}, an unused key at {@code debug}. Returns whether
     * every locale was complete.
     */
    public static boolean validateAndLog(final LocaleManager locales, final PluginLog log) {
        return validateAndLog(locales, log, MessageKeys.all());
    }

    public static boolean validateAndLog(final LocaleManager locales, final PluginLog log, final Set<String> requiredKeys) {
        Objects.requireNonNull(locales, "locales");
        Objects.requireNonNull(log, "log");
        Objects.requireNonNull(requiredKeys, "requiredKeys");

        // Only missing keys clear this flag, and with no languages loaded the result is true.
        var allComplete = true;
        for (final var report : validate(locales, requiredKeys)) {
            if (!report.isComplete()) {
                allComplete = false;
                log.warn("Language " + Locales.fileName(report.locale()) + " is missing "
                        + report.missing().size() + " message(s), starting with " + firstFew(report.missing())
                        + ". They will render in the fallback language.");
            }
            if (!report.unused().isEmpty()) {
                log.debug("Language " + Locales.fileName(report.locale()) + " carries "
                        + report.unused().size() + " key(s) the plugin never asks for: " + firstFew(report.unused()));
            }
        }
        return allComplete;
    }

    private static String firstFew(final Set<String> keys) {
        // Logs at most five keys. With twelve missing, the count says 12 and five names follow.
        return keys.stream().limit(5).toList().toString();
    }

}
