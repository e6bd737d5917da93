/*
 * Turns one command word into a parsed case id, which handlers read back with get. Clients see a
 * plain word argument, and the server converts it, keeping an unreadable token as an invalid
 * result instead of rejecting the command, so a handler can name the bad input.
 */
package com.zendalor.command.argument;

import com.zendalor.domain.model.CaseId;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.argument.CustomArgumentType;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** A case id token, in canonical ({@code "C-000142"}) or bare-serial form. */
public final class CaseIdArgument implements CustomArgumentType.Converted<Parsed<CaseId>, String> {

    private static final CaseIdArgument INSTANCE = new CaseIdArgument();

    private static final Collection<String> EXAMPLES = List.of("C-000142", "142");

    private CaseIdArgument() {
    }

    /** The singleton instance. */
    public static CaseIdArgument caseId() {
        return INSTANCE;
    }

    /** Reads the converted token back out of a parsed command context. */
    public static Parsed<CaseId> get(final CommandContext<?> context, final String name) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(name, "name");
        // The raw Parsed class is passed because generic types are erased, and the stored value is
        // whatever convert produced under this argument name.
        return context.getArgument(name, Parsed.class);
    }

    @Override
    public ArgumentType<String> getNativeType() {
        return StringArgumentType.word();
    }

    @Override
    public Parsed<CaseId> convert(final String token) throws CommandSyntaxException {
        Objects.requireNonNull(token, "token");
        // Only an empty token is a syntax error; any other text the case id parser rejects becomes
        // an invalid result.
        if (token.isEmpty()) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().create();
        }
        return CaseId.parse(token)
                .map(id -> Parsed.of(id, token))
                .orElseGet(() -> Parsed.invalid(token));
    }

    @Override
    public Collection<String> getExamples() {
        return EXAMPLES;
    }
}
