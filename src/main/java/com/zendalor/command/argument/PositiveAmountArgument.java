package com.zendalor.command.argument;

import com.zendalor.util.Money;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.argument.CustomArgumentType;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * A monetary amount, rounded by {@link Money#round}.
 *
 * <p>Tokens that are not numbers, or amounts {@link Money#isValidAmount} rejects,
 * are a failed parse rather than a syntax error: the argument keeps the token so
 * the handler can echo it back.
 */
public final class PositiveAmountArgument implements CustomArgumentType.Converted<Parsed<Double>, String> {

    private static final PositiveAmountArgument INSTANCE = new PositiveAmountArgument();

    private static final Collection<String> EXAMPLES = List.of("500", "1250.50");

    private PositiveAmountArgument() {
    }

    /** The singleton instance. */
    public static PositiveAmountArgument amount() {
        return INSTANCE;
    }

    /** Reads the converted token back out of a parsed command context. */
    public static Parsed<Double> get(final CommandContext<?> context, final String name) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(name, "name");
        // This is an unchecked cast: the name must have been registered with this argument, or
        // reading the value fails at run time.
        return context.getArgument(name, Parsed.class);
    }

    @Override
    public ArgumentType<String> getNativeType() {
        // word() accepts only letters, digits, '.', '-', '+' and '_', so "1,250" stops at the
        // comma.
        return StringArgumentType.word();
    }

    @Override
    public Parsed<Double> convert(final String token) throws CommandSyntaxException {
        Objects.requireNonNull(token, "token");
        if (token.isEmpty()) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().create();
        }

        final double parsed;
        try {
            // The amount is rounded before it is validated, so the check sees the value that will
            // be stored. parseDouble also accepts forms like 1e3, which gives 1000.0.
            parsed = Money.round(Double.parseDouble(token));
        } catch (final NumberFormatException notANumber) {
            // A non-number keeps its token as an invalid parse rather than a syntax error.
            return Parsed.invalid(token);
        }

        // A valid parse stores the rounded value but keeps the token exactly as typed.
        return Money.isValidAmount(parsed) ? Parsed.of(parsed, token) : Parsed.invalid(token);
    }

    @Override
    public Collection<String> getExamples() {
        return EXAMPLES;
    }
}
