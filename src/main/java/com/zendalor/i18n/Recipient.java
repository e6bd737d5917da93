package com.zendalor.i18n;

import java.util.Locale;
import java.util.UUID;

/**
 * Someone a message can be addressed to: an identity, a locale, and whether they are online.
 */
public interface Recipient {
    /**
     * ConsoleRecipient answers the nil UUID for every console.
     */
    UUID id();

    /** The recipient's locale, used to pick the language of each message. */
    Locale locale();

    boolean isOnline();
}
