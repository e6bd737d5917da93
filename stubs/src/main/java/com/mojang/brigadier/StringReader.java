// Stand-in for Brigadier, written for ZendaLor's build from the plug-in's own calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Function;

/** A cursor over one command line; argument types read their token from it. */
public class StringReader {

    /**
     * Unlike Brigadier's StringReader, this stub does not implement ImmutableStringReader and has
     * no skipWhitespace, readBoolean, readFloat, readQuotedString or expect methods, so code built
     * against it cannot call them.
     */
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public int getTotalLength() {
        return string.length();
    }

    /** The text from the cursor to the end. */
    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public static boolean isQuotedStringStart(char c) {
        return c == '"' || c == '\'';
    }

    /** Reads letters, digits and {@code _ - . +} up to the first other character. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    /** A quoted text when it starts with a quote, else an unquoted one. */
    public String readString() throws CommandSyntaxException {
        if (canRead() && isQuotedStringStart(peek())) {
            return readUntil(read());
        }
        return readUnquotedString();
    }

    private String readUntil(char quote) throws CommandSyntaxException {
        StringBuilder text = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == quote) {
                return text.toString();
            }
            if (c == '\\') {
                if (!canRead() || peek() != quote && peek() != '\\') {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS
                            .readerInvalid("escape sequence", canRead() ? "\\" + peek() : "\\").createWithContext(this);
                }
                c = read();
            }
            text.append(c);
        }
        throw expected("end of quote").createWithContext(this);
    }

    public int readInt() throws CommandSyntaxException {
        return readNumber("integer", Integer::parseInt);
    }

    public long readLong() throws CommandSyntaxException {
        return readNumber("long", Long::parseLong);
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber("double", Double::parseDouble);
    }

    private <T> T readNumber(String kind, Function<String, T> convert) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (peek() >= '0' && peek() <= '9' || peek() == '.' || peek() == '-')) {
            skip();
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw expected(kind).createWithContext(this);
        }
        try {
            return convert.apply(number);
        } catch (NumberFormatException invalid) {
            cursor = start;
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalid(kind, number).createWithContext(this);
        }
    }

    private static SimpleCommandExceptionType expected(String what) {
        return CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpected(what);
    }
}
