// Stand-in for Brigadier, written for ZendaLor's build from the plug-in's own calls.
package com.mojang.brigadier.exceptions;

/** Input that does not fit the command tree; the message names what was wrong and where. */
public class CommandSyntaxException extends Exception {

    /** The failures the dispatcher and the readers raise. */
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, then where the input stopped fitting, e.g. {@code ... at position 4: bcc x<--[HERE]}. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int at = Math.min(cursor, input.length());
        return rawMessage + " at position " + at + ": " + input.substring(0, at) + "<--[HERE]";
    }

    public String getRawMessage() {
        return rawMessage;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
