// Stand-in for the Paper/Bukkit API, written for ZendaLor's build.
package io.papermc.paper.command.brigadier.argument;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * An argument the server reads as its native type N, handed to the command as T.
 */
public interface CustomArgumentType<T, N> extends ArgumentType<T> {

    /** The type the text is read as. */
    ArgumentType<N> getNativeType();

    @Override
    T parse(StringReader reader) throws CommandSyntaxException;

    @Override
    default Collection<String> getExamples() {
        return getNativeType().getExamples();
    }

    @Override
    default <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return getNativeType().listSuggestions(context, builder);
    }

    /** A custom argument that reads the native value, then converts it. */
    interface Converted<T, N> extends CustomArgumentType<T, N> {

        T convert(N nativeValue) throws CommandSyntaxException;

        @Override
        default T parse(StringReader reader) throws CommandSyntaxException {
            return convert(getNativeType().parse(reader));
        }
    }
}
