/* Stand-in for Brigadier's com.mojang.brigadier.Command (Brigadier can't be fetched here): what a node runs when the typed line ends on it. */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
