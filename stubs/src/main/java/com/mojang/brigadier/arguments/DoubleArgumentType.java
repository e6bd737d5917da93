// Stand-in for Brigadier, written for ZendaLor's build from the plug-in's own calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A double argument with optional inclusive bounds. */
public final class DoubleArgumentType extends BoundedArgumentType<Double> {

    /**
     * Unlike Brigadier's DoubleArgumentType, this stub lists no sample tokens and has no
     * getMinimum or getMaximum.
     */
    private DoubleArgumentType(double minimum, double maximum) {
        super("Double", minimum, maximum);
    }

    public static DoubleArgumentType doubleArg() {
        return doubleArg(-Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double minimum) {
        return doubleArg(minimum, Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double minimum, double maximum) {
        return new DoubleArgumentType(minimum, maximum);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    Double read(StringReader reader) throws CommandSyntaxException {
        return reader.readDouble();
    }
}
