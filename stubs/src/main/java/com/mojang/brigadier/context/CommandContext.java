// Stand-in for Brigadier, written for ZendaLor's build from the plug-in's own calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.lang.invoke.MethodType;
import java.util.Map;

/** One parsed line: who sent it, the argument values by name, and the command it runs. */
public class CommandContext<S> {

    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final Command<S> command;
    private final CommandNode<S> rootNode;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command,
            CommandNode<S> rootNode) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.rootNode = rootNode;
    }

    public S getSource() {
        return source;
    }

    /** The whole line as typed. */
    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The root of the dispatcher's tree. */
    public CommandNode<S> getRootNode() {
        return rootNode;
    }

    /** The value parsed for the argument node {@code name}. */
    public <V> V getArgument(String name, Class<V> type) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object value = arguments.get(name);
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        if (value != null && !boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + type.getSimpleName());
        }
        @SuppressWarnings("unchecked")
        V cast = (V) value;
        return cast;
    }
}
