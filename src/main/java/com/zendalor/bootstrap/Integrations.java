/*
 * Holds the Discord webhook dispatcher and the placeholder cache as Optionals. Each Optional must
 * be a non-null object but may be empty.
 */
package com.zendalor.bootstrap;

import com.zendalor.integration.discord.WebhookDispatcher;
import com.zendalor.integration.placeholder.PlaceholderCache;

import java.util.Objects;
import java.util.Optional;

public record Integrations(Optional<WebhookDispatcher> discord, Optional<PlaceholderCache> placeholders) {

    public Integrations {
        Objects.requireNonNull(discord, "discord");
        Objects.requireNonNull(placeholders, "placeholders");
    }
}
