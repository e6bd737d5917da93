/*
 * Represents the server console as a message recipient that is always online, shares one fixed id
 * and speaks the locale given at construction.
 */
package com.zendalor.i18n;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/** The server console as a {@link Recipient}. */
public final class ConsoleRecipient implements Recipient {
    /** The nil UUID. */
    public static final UUID CONSOLE_ID = new UUID(0, 0);

    private final Locale locale;

    public ConsoleRecipient(final Locale locale) {
        this.locale = Objects.requireNonNull(locale, "locale");
    }

    /** A console recipient speaking US English. */
    public static ConsoleRecipient english() {
        return new ConsoleRecipient(Locale.US);
    }

    @Override
    public UUID id() {
        // Every instance returns this same id, so the id alone cannot tell two console recipients
        // apart.
        return CONSOLE_ID;
    }

    @Override
    public Locale locale() {
        return locale;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public boolean equals(final Object other) {
        // Equality ignores the shared id and compares only the locale, so consoles built for US
        // English and Italian are unequal; hashCode follows the same rule.
        return other instanceof final ConsoleRecipient console && locale.equals(console.locale);
    }

    @Override
    public int hashCode() {
        return locale.hashCode();
    }

    @Override
    public String toString() {
        return "ConsoleRecipient[" + locale + "]";
    }
}
