// Stand-in for Brigadier, written for ZendaLor's build from the plug-in's own calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a node runs when the parsed input ends at it. */
@FunctionalInterface
public interface Command<S> {

    /** The result a command returns when it did its work once. */
    int SINGLE_SUCCESS = 1;

    int run(CommandContext<S> context) throws CommandSyntaxException;
}
