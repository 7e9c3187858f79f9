/* Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (Brigadier can't be fetched here): holds the command tree, runs a typed line and lists completions. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Runs a typed line (without the leading '/'). Words are separated by single spaces; each word
     * (or, for a greedy argument, the rest of the line) must match a child of the node before it,
     * and the node the line ends on must have a command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        StringReader reader = new StringReader(input);
        CommandNode<S> node = root;
        while (true) {
            CommandNode<S> child = matchChild(node, reader, context);
            if (child == null) throw unknown(input, reader.getCursor());
            node = child;
            if (!reader.canRead()) break;
            reader.skip(); // the space after the matched word
        }
        if (node.getCommand() == null) throw unknown(input, reader.getCursor());
        return node.getCommand().run(context);
    }

    /**
     * Completion texts for the word being typed at the end of the line (without the leading '/'):
     * matching literal names and whatever the argument nodes' suggestion providers offer.
     */
    public List<String> suggest(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        StringReader reader = new StringReader(input);
        CommandNode<S> node = root;
        while (true) {
            int start = reader.getCursor();
            CommandNode<S> child = matchChild(node, reader, context);
            if (child == null || !reader.canRead()) { // the last word is still being typed
                reader.setCursor(start);
                break;
            }
            node = child;
            reader.skip();
        }
        String typed = reader.getRemaining();
        List<String> out = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral()) {
                if (child.getName().toLowerCase(Locale.ROOT).startsWith(typed.toLowerCase(Locale.ROOT))) out.add(child.getName());
            } else if (child.getSuggestions() != null) {
                out.addAll(child.getSuggestions().getSuggestions(context, new SuggestionsBuilder(input, reader.getCursor())).join().getList());
            }
        }
        return out;
    }

    /** Tries the children of a node at the reader's cursor; the first that matches a whole word wins. */
    private CommandNode<S> matchChild(CommandNode<S> node, StringReader reader, CommandContext<S> context) {
        for (CommandNode<S> child : node.getChildren()) {
            int start = reader.getCursor();
            try {
                if (child.isLiteral()) {
                    if (reader.readWord().equals(child.getName())) return child;
                } else {
                    Object value = child.getType().parse(reader);
                    if (!reader.canRead() || reader.peek() == ' ') {
                        context.putArgument(child.getName(), value);
                        return child;
                    }
                }
            } catch (CommandSyntaxException ignored) {
                // try the next child
            }
            reader.setCursor(start);
        }
        return null;
    }

    private static CommandSyntaxException unknown(String input, int cursor) {
        return new CommandSyntaxException("Unknown or incomplete command at position " + cursor + ": " + input.substring(0, cursor) + "<--[HERE]");
    }
}
