// Stand-in for Brigadier, written for ZendaLor's build from the plug-in's own calls.
package com.mojang.brigadier.exceptions;

/** The syntax failures of the dispatcher, the reader and the built-in argument types. */
public class BuiltInExceptions {

    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType("Unknown or incomplete command");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType("Incorrect argument for command");
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType("Expected whitespace to end one argument, but found trailing data");

    public SimpleCommandExceptionType dispatcherUnknownCommand() {
        return UNKNOWN_COMMAND;
    }

    public SimpleCommandExceptionType dispatcherUnknownArgument() {
        return UNKNOWN_ARGUMENT;
    }

    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return EXPECTED_SEPARATOR;
    }

    /** E.g. {@code Expected integer}. */
    public SimpleCommandExceptionType readerExpected(String what) {
        return new SimpleCommandExceptionType("Expected " + what);
    }

    /** E.g. {@code Invalid integer '1.5'}. */
    public SimpleCommandExceptionType readerInvalid(String what, String found) {
        return new SimpleCommandExceptionType("Invalid " + what + " '" + found + "'");
    }

    /** E.g. {@code Integer must not be less than 1, found 0}. */
    public SimpleCommandExceptionType numberTooLow(String kind, Object minimum, Object found) {
        return new SimpleCommandExceptionType(kind + " must not be less than " + minimum + ", found " + found);
    }

    /** E.g. {@code Integer must not be more than 10, found 11}. */
    public SimpleCommandExceptionType numberTooHigh(String kind, Object maximum, Object found) {
        return new SimpleCommandExceptionType(kind + " must not be more than " + maximum + ", found " + found);
    }
}
