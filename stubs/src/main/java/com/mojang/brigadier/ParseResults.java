// Stand-in for Brigadier, written for ZendaLor's build from the plug-in's own calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

/**
 * How far {@link CommandDispatcher#parse} got: the context (source, arguments, command of the last node),
 * the reader left where parsing stopped, and why the nodes tried there failed.
 */
public class ParseResults<S> {

    private final CommandContext<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    // The last node matched, the node it is a child of, and where its token starts and ends (-1 when none).
    final CommandNode<S> parent;
    final CommandNode<S> last;
    final int start;
    final int end;

    ParseResults(CommandContext<S> context, StringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions,
            CommandNode<S> parent, CommandNode<S> last, int start, int end) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
        this.parent = parent;
        this.last = last;
        this.start = start;
        this.end = end;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public StringReader getReader() {
        return reader;
    }

    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
