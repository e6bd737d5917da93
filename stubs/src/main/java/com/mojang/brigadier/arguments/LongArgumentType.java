// Stand-in for Brigadier, written for ZendaLor's build from the plug-in's own calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A long argument with optional inclusive bounds. */
public final class LongArgumentType extends BoundedArgumentType<Long> {

    /**
     * Unlike Brigadier's LongArgumentType, this stub lists no sample tokens and has no getMinimum
     * or getMaximum.
     */
    private LongArgumentType(long minimum, long maximum) {
        super("Long", minimum, maximum);
    }

    public static LongArgumentType longArg() {
        return longArg(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public static LongArgumentType longArg(long minimum) {
        return longArg(minimum, Long.MAX_VALUE);
    }

    public static LongArgumentType longArg(long minimum, long maximum) {
        return new LongArgumentType(minimum, maximum);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    Long read(StringReader reader) throws CommandSyntaxException {
        return reader.readLong();
    }
}
