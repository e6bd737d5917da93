/*
 * Completes lawyer arguments by wrapping a PlayerSuggestions and forwarding each request
 * unchanged, so lawyers are offered exactly the online player names.
 */
package com.zendalor.command.suggestion;

import com.zendalor.platform.PlayerDirectory;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** Offers online players for lawyer arguments. */
public final class LawyerSuggestions implements SuggestionProvider<CommandSourceStack> {
    private final PlayerSuggestions online;

    public LawyerSuggestions(final PlayerDirectory players) {
        // The wrapped provider is built once from the directory. The directory is null-checked
        // first, so a missing directory fails here under the name "players".
        this.online = new PlayerSuggestions(Objects.requireNonNull(players, "players"));
    }

    @Override
    public CompletableFuture<Suggestions> getSuggestions(
            final CommandContext<CommandSourceStack> context,
            final SuggestionsBuilder builder) {
        // Context and builder pass through as given.
        return this.online.getSuggestions(context, builder);
    }
}
