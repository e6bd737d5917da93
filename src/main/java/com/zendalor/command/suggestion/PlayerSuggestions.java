/*
 * Completes player arguments from the names of players who are currently online. PlayerDirectory
 * supplies the online players and resolves each to an optional name, and the resolved names go to
 * Suggesting.matching. The directory is read anew on each request.
 */
package com.zendalor.command.suggestion;

import com.zendalor.platform.PlayerDirectory;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Offers online player names, read through {@link PlayerDirectory}; players whose name is
 * unknown are skipped.
 */
public final class PlayerSuggestions implements SuggestionProvider<CommandSourceStack> {
    private final PlayerDirectory players;

    public PlayerSuggestions(final PlayerDirectory players) {
        this.players = Objects.requireNonNull(players, "players");
    }

    @Override
    public CompletableFuture<Suggestions> getSuggestions(
            final CommandContext<CommandSourceStack> context,
            final SuggestionsBuilder builder) {
        // Optional::stream turns an unresolved name into no element, so that player is skipped.
        // For example, three online players with one unknown name yield two suggestions.
        final List<String> names = this.players.onlinePlayers().stream()
                .map(this.players::nameOf)
                .flatMap(Optional::stream)
                .toList();
        return Suggesting.matching(builder, names);
    }
}
