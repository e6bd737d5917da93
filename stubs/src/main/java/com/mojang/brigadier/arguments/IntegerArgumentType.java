// Stand-in for Brigadier, written for ZendaLor's build from the plug-in's own calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A int argument with optional inclusive bounds. */
public final class IntegerArgumentType extends BoundedArgumentType<Integer> {

    /**
     * Unlike Brigadier's IntegerArgumentType, this stub lists no sample tokens and has no
     * getMinimum or getMaximum.
     */
    private IntegerArgumentType(int minimum, int maximum) {
        super("Integer", minimum, maximum);
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int minimum) {
        return integer(minimum, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int minimum, int maximum) {
        return new IntegerArgumentType(minimum, maximum);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    Integer read(StringReader reader) throws CommandSyntaxException {
        return reader.readInt();
    }
}
