// Stand-in for Brigadier, written for ZendaLor's build from the plug-in's own calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Reads one argument's value from the line, leaving the reader just after its token. */
public interface ArgumentType<T> {

    T parse(StringReader reader) throws CommandSyntaxException;

    /** What the type itself suggests when its node has no suggestion provider; nothing by default. */
    default <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return Suggestions.empty();
    }

    /** Sample tokens the type accepts. */
    default Collection<String> getExamples() {
        return List.of();
    }
}
