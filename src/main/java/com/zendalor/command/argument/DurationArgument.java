/*
 * Converts one command word into a parsed duration using the shared duration parser, and exposes
 * it to clients as a plain word. Text the parser rejects is kept as an invalid result carrying the
 * raw token, so the handler decides how to report it, and only an empty word raises a syntax
 * error.
 */
package com.zendalor.command.argument;

import com.zendalor.util.Durations;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.argument.CustomArgumentType;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** A human duration in any form {@link Durations#parse} accepts, e.g. {@code 30m} or {@code 2h30m}. */
public final class DurationArgument implements CustomArgumentType.Converted<Parsed<Duration>, String> {

    /**
     * Holds no state, so one shared instance serves every command node that uses this argument.
     */
    private static final DurationArgument INSTANCE = new DurationArgument();

    private static final Collection<String> EXAMPLES = List.of("30m", "2h30m", "7d");

    private DurationArgument() {
    }

    /** The singleton instance. */
    public static DurationArgument duration() {
        return INSTANCE;
    }

    /** Reads the converted token back out of a parsed command context. */
    public static Parsed<Duration> get(final CommandContext<?> context, final String name) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(name, "name");
        // Brigadier throws IllegalArgumentException when the context holds no argument under this
        // name, which lets a caller treat the duration as optional.
        return context.getArgument(name, Parsed.class);
    }

    @Override
    public ArgumentType<String> getNativeType() {
        return StringArgumentType.word();
    }

    @Override
    public Parsed<Duration> convert(final String token) throws CommandSyntaxException {
        Objects.requireNonNull(token, "token");
        if (token.isEmpty()) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().create();
        }
        return Durations.parse(token)
                .map(span -> Parsed.of(span, token))
                .orElseGet(() -> Parsed.invalid(token));
    }

    @Override
    public Collection<String> getExamples() {
        return EXAMPLES;
    }
}
