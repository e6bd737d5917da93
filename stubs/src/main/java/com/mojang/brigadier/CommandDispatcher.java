// Stand-in for Brigadier, written for ZendaLor's build from the plug-in's own calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Holds one command tree and runs lines through it. Tokens are separated by one space. At each node a
 * literal child named like the next word is tried alone; otherwise every argument child is tried, and
 * the path that reads the most input wins. A node whose requirement the source fails is never entered.
 */
public class CommandDispatcher<S> {

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Builds {@code command} and adds it to the root, merging it with a node of the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the command of the last parsed node, or throws why the line cannot run. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (!parse.getExceptions().isEmpty()) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw (parse.last == null
                    ? CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    : CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()).createWithContext(reader);
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        return walk(root, new StringReader(input), new Walk<>(source));
    }

    private ParseResults<S> walk(CommandNode<S> node, StringReader reader, Walk<S> walk) {
        int start = reader.getCursor();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        if (reader.canRead() && reader.peek() != ' ') {
            for (CommandNode<S> child : relevant(node, reader)) {
                if (!child.canUse(walk.source)) {
                    continue;
                }
                StringReader after = new StringReader(reader);
                Walk<S> next = walk.copy();
                try {
                    if (child instanceof ArgumentCommandNode<S, ?> argument) {
                        next.arguments.put(argument.getName(), argument.getType().parse(after));
                    } else {
                        after.setCursor(start + child.getName().length());
                    }
                    if (after.canRead() && after.peek() != ' ') {
                        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator()
                                .createWithContext(after);
                    }
                } catch (CommandSyntaxException failure) {
                    errors.put(child, failure);
                    continue;
                }
                next.command = child.getCommand();
                next.parent = node;
                next.last = child;
                next.start = start;
                next.end = after.getCursor();
                ParseResults<S> result;
                if (after.canRead()) {
                    after.skip();
                    result = walk(child.getRedirect() != null ? child.getRedirect() : child, after, next);
                } else {
                    result = finish(next, after, Map.of());
                }
                if (best == null || better(result, best)) {
                    best = result;
                }
            }
        }
        return best != null ? best : finish(walk, reader, errors);
    }

    /** The literal child named like the next word, else every argument child. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode) {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode) {
                arguments.add(child);
            }
        }
        return arguments;
    }

    private boolean better(ParseResults<S> candidate, ParseResults<S> best) {
        boolean done = !candidate.getReader().canRead();
        if (done != !best.getReader().canRead()) {
            return done;
        }
        return candidate.getReader().getCursor() > best.getReader().getCursor();
    }

    private ParseResults<S> finish(Walk<S> walk, StringReader reader, Map<CommandNode<S>, CommandSyntaxException> errors) {
        CommandContext<S> context = new CommandContext<>(walk.source, reader.getString(),
                Collections.unmodifiableMap(walk.arguments), walk.command, root);
        return new ParseResults<>(context, reader, errors, walk.parent, walk.last, walk.start, walk.end);
    }

    /**
     * Completions for the end of the parsed line: the names of literal children that start with the
     * word being typed and whatever argument children suggest, over the children the source may use.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        CommandNode<S> parent = root;
        int start = 0;
        if (parse.last != null && parse.end >= input.length()) {
            // The last token is still being typed: offer its siblings.
            parent = parse.parent;
            start = parse.start;
        } else if (parse.last != null) {
            parent = parse.last.getRedirect() != null ? parse.last.getRedirect() : parse.last;
            start = parse.end + 1;
        }
        CommandContext<S> context = parse.getContext();
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)));
            } catch (CommandSyntaxException ignored) {
                // A provider that cannot suggest here offers nothing.
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(done -> Suggestions.merge(input, futures.stream().map(CompletableFuture::join).toList()));
    }

    /** The state of one path through the tree. */
    private static final class Walk<S> {
        final S source;
        final Map<String, Object> arguments;
        Command<S> command;
        CommandNode<S> parent;
        CommandNode<S> last;
        int start = -1;
        int end = -1;

        Walk(S source) {
            this(source, new LinkedHashMap<>());
        }

        private Walk(S source, Map<String, Object> arguments) {
            this.source = source;
            this.arguments = arguments;
        }

        Walk<S> copy() {
            Walk<S> copy = new Walk<>(source, new LinkedHashMap<>(arguments));
            copy.command = command;
            copy.parent = parent;
            copy.last = last;
            copy.start = start;
            copy.end = end;
            return copy;
        }
    }
}
