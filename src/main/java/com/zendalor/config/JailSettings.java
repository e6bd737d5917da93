/*
 * Holds what a jailed client may do and the command allow-list. The compact constructor runs
 * normalise, so the stored list is lower-case, free of leading slashes and blanks, and
 * unmodifiable. allows strips a typed command line the same way and checks only its first word, so
 * both sides are compared in the same form.
 */
package com.zendalor.config;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * The limits a jailed client is held to and the lightweight confinement that
 * backs them up.
 *
 */
public record JailSettings(
        Set<String> allowedCommands,
        boolean blockBuild,
        boolean blockInteract,
        boolean blockDrop,
        boolean blockPickup,
        boolean blockAttack,
        boolean containInCell,
        boolean adventureMode,
        double defaultCellRadius) {

    /**
     * Entries are already in canonical form; Set.of would throw on duplicates or nulls here.
     */
    public static final JailSettings DEFAULTS = new JailSettings(
            Set.of("bcc", "zendalor", "help", "msg", "r", "tell", "spawn"),
            true, true, true, true, true, true, true, 8.0);

    public JailSettings {
        Objects.requireNonNull(allowedCommands, "allowedCommands");
        if (defaultCellRadius <= 0.0 || !Double.isFinite(defaultCellRadius)) {
            throw new IllegalArgumentException("defaultCellRadius must be finite and positive");
        }
        // Reassigning the parameter in a compact constructor makes the cleaned copy the stored
        // component.
        allowedCommands = normalise(allowedCommands);
    }

    /**
     * Whether a raw command line is on the allow-list.
     *
     */
    public boolean allows(String rawCommand) {
        Objects.requireNonNull(rawCommand, "rawCommand");
        String trimmed = rawCommand.trim();
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        // Only the label before the first space is matched, so "/msg bob hi" is checked as "msg".
        int space = trimmed.indexOf(' ');
        if (space >= 0) {
            trimmed = trimmed.substring(0, space);
        }
        // "/HELP me" reduces to "help" and is allowed by the defaults; a namespaced label such as
        // "zendalor:help" matches only if listed in that form.
        return allowedCommands.contains(trimmed.toLowerCase(Locale.ROOT));
    }

    private static Set<String> normalise(Set<String> commands) {
        Set<String> cleaned = new LinkedHashSet<>();
        for (String command : commands) {
            String stripped = command.trim();
            if (stripped.startsWith("/")) {
                stripped = stripped.substring(1);
            }
            // A blank or bare "/" entry strips to empty and is dropped, so allows("/") never
            // matches.
            if (!stripped.isEmpty()) {
                cleaned.add(stripped.toLowerCase(Locale.ROOT));
            }
        }
        // The LinkedHashSet keeps the configured order.
        return Collections.unmodifiableSet(cleaned);
    }
}
