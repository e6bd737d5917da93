/*
 * Completes courtroom arguments with the names of existing courtrooms. Each request reads the list
 * from the courtroom service and passes the names to Suggesting.matching, so courtrooms added or
 * removed since startup are reflected.
 */
package com.zendalor.command.suggestion;

import com.zendalor.domain.model.Courtroom;
import com.zendalor.service.CourtroomService;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** Offers the current courtroom names. */
public final class CourtroomSuggestions implements SuggestionProvider<CommandSourceStack> {
    private final CourtroomService courtrooms;

    public CourtroomSuggestions(final CourtroomService courtrooms) {
        this.courtrooms = Objects.requireNonNull(courtrooms, "courtrooms");
    }

    @Override
    public CompletableFuture<Suggestions> getSuggestions(
            final CommandContext<CommandSourceStack> context,
            final SuggestionsBuilder builder) {
        // The list is fetched again on every call and mapped to names in the order the service
        // returns them.
        return Suggesting.matching(
                builder,
                this.courtrooms.list().stream().map(Courtroom::name).toList());
    }
}
