package com.zendalor.command.suggestion;

import com.zendalor.domain.model.CourtRole;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * Offers the court role vocabulary, read from {@link CourtRole#values()} so the words the server
 * advertises and those the menu fills in can never disagree.
 */
public final class CourtRoleSuggestions implements SuggestionProvider<CommandSourceStack> {
    /**
     * Locale.ROOT keeps the words stable under any default locale. The list is built once and is
     * unmodifiable.
     */
    private static final List<String> ROLES = Arrays.stream(CourtRole.values())
            .map(role -> role.name().toLowerCase(Locale.ROOT))
            .toList();

    /** The advertised vocabulary, in declaration order, for anything building commands locally. */
    public static List<String> roleNames() {
        // This is the same list the suggestions offer, in CourtRole declaration order.
        return ROLES;
    }

    @Override
    public CompletableFuture<Suggestions> getSuggestions(
            final CommandContext<CommandSourceStack> context,
            final SuggestionsBuilder builder) {
        return Suggesting.matching(builder, ROLES);
    }
}
