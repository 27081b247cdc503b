// Stand-in for Brigadier's CommandDispatcher: keeps the command tree, parses input and runs the deepest command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    /**
     * On failure this stub throws the syntax error found furthest into the input, where Brigadier
     * can also throw its own unknown-argument error; redirects and forks are never followed, and
     * the first depth-first match runs.
     */
    public int execute(StringReader input, S source) throws CommandSyntaxException {
        Failure failure = new Failure();
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = walk(root, input, source, arguments, failure);
        if (node == null) {
            throw failure.error;
        }
        return node.getCommand().run(new CommandContext<>(source, arguments, node.getCommand()));
    }

    private static final class Failure {
        CommandSyntaxException error;
        int cursor = -1;

        void offer(CommandSyntaxException e, int at) {
            if (at > cursor) {
                error = e;
                cursor = at;
            }
        }
    }

    /** Depth-first walk over the visible children; returns the node with a command that consumed all input. */
    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
            Failure failure) {
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, parsed);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator()
                            .createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                failure.offer(e, e.getCursor() >= 0 ? e.getCursor() : reader.getCursor());
                continue;
            }
            CommandNode<S> found = null;
            if (!reader.canRead()) {
                if (child.getCommand() != null) {
                    found = child;
                } else {
                    failure.offer(CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                            .createWithContext(reader), reader.getCursor());
                }
            } else {
                reader.skip();
                found = walk(child, reader, source, parsed, failure);
            }
            if (found != null) {
                arguments.clear();
                arguments.putAll(parsed);
                return found;
            }
        }
        reader.setCursor(start);
        failure.offer(CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader),
                start);
        return null;
    }
}
