package com.zendalor.config;

import java.util.Objects;
import java.util.Optional;

/**
 * Where the plugin posts, and where each post goes.
 *
 * <p>The three hooks are independent.
 */

public record DiscordSettings(
        String caseOpening,
        String verdicts,
        String disbarments) {

    /** Nothing is posted: every hook is blank. */
    public static final DiscordSettings DEFAULTS = new DiscordSettings("", "", "");

    /**
     * Trimming here means a hook of only spaces counts as blank, and so as off, in every method
     * below.
     */
    public DiscordSettings {
        caseOpening = Objects.requireNonNull(caseOpening, "caseOpening").trim();
        verdicts = Objects.requireNonNull(verdicts, "verdicts").trim();
        disbarments = Objects.requireNonNull(disbarments, "disbarments").trim();
    }

    /** The open-case hook, or empty when open-case announcements are off. */
    public Optional<String> caseOpeningWebhook() {
        return optional(caseOpening);
    }

    /** The verdict hook, or empty when verdict announcements are off. */
    public Optional<String> verdictsWebhook() {
        return optional(verdicts);
    }

    /** The disbarment hook, or empty when disbarment announcements are off. */
    public Optional<String> disbarmentsWebhook() {
        return optional(disbarments);
    }

    /** {@code true} when at least one hook is configured. */
    public boolean anyEnabled() {
        return !caseOpening.isEmpty() || !verdicts.isEmpty() || !disbarments.isEmpty();
    }

    /**
     * An empty string is the only "off" value; any other text is returned as given, without
     * checking that it is a URL.
     */
    private static Optional<String> optional(String url) {
        return url.isEmpty() ? Optional.empty() : Optional.of(url);
    }
}
