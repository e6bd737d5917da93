package com.zendalor.command.suggestion;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** The filtering every suggestion provider here shares. */
public final class Suggesting {

    private Suggesting() {
    }

    /**
     * Offers the candidates that start with what has been typed so far, ignoring case, in the
     * order given.
     */
    public static CompletableFuture<Suggestions> matching(
            final SuggestionsBuilder builder,
            final Collection<String> candidates) {
        Objects.requireNonNull(builder, "builder");
        Objects.requireNonNull(candidates, "candidates");
        final String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (final String candidate : candidates) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }
}
