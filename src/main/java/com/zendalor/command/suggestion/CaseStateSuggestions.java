package com.zendalor.command.suggestion;

import com.zendalor.domain.model.CaseState;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Offers the fixed case state vocabulary, the lower-cased names of {@link CaseState}.
 */
public final class CaseStateSuggestions implements SuggestionProvider<CommandSourceStack> {
    /**
     * Locale.ROOT keeps the lower-casing independent of the server's default locale.
     */
    private static final List<String> STATES = Arrays.stream(CaseState.values())
            .map(state -> state.name().toLowerCase(Locale.ROOT))
            .toList();

    /** The advertised vocabulary, in declaration order, for anything building commands locally. */
    public static List<String> stateNames() {
        // This returns the same unmodifiable list the suggestions use, so callers see exactly the
        // advertised words.
        return STATES;
    }

    /** Parses an advertised word back into its state, ignoring case; empty if none matches. */
    public static Optional<CaseState> parse(final String token) {
        // Any casing of a state's name matches it. A null token matches nothing, because
        // equalsIgnoreCase(null) is false.
        for (final CaseState state : CaseState.values()) {
            if (state.name().equalsIgnoreCase(token)) {
                return Optional.of(state);
            }
        }
        return Optional.empty();
    }

    @Override
    public CompletableFuture<Suggestions> getSuggestions(
            final CommandContext<CommandSourceStack> context,
            final SuggestionsBuilder builder) {
        // The context is not consulted: every sender is offered the same words.
        return Suggesting.matching(builder, STATES);
    }
}
