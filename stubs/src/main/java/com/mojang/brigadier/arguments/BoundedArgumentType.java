// Stand-in for Brigadier, written for ZendaLor's build from the plug-in's own calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A number argument that must lie between a minimum and a maximum, both inclusive. */
abstract class BoundedArgumentType<T extends Comparable<T>> implements ArgumentType<T> {

    private final String kind;
    private final T minimum;
    private final T maximum;

    BoundedArgumentType(String kind, T minimum, T maximum) {
        this.kind = kind;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    abstract T read(StringReader reader) throws CommandSyntaxException;

    @Override
    public T parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        T value = read(reader);
        if (value.compareTo(minimum) < 0) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.numberTooLow(kind, minimum, value).createWithContext(reader);
        }
        if (value.compareTo(maximum) > 0) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.numberTooHigh(kind, maximum, value).createWithContext(reader);
        }
        return value;
    }
}
