/* Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType (Brigadier can't be fetched here): only the greedy string the mod uses. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    /** Takes the rest of the line (at least one character). */
    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) throw new CommandSyntaxException("Expected text at position " + reader.getCursor());
        return reader.readRest();
    }
}
