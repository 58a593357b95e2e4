// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: the command tree, and execute(), which
// parses a command line word by word (literals before arguments, nodes the source may not use left out)
// and runs the command of the node it ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = parse(root, new StringReader(input), source, arguments);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        // The matched command runs once with the original source. Brigadier's dispatcher also
        // applies redirects, forks and result consumers, none of which this stub has.
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) {
            return node == root ? null : node;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                return null;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Object value;
            if (child.getType() == null) {
                String word = readWord(reader);
                if (!word.equals(child.getName())) {
                    continue;
                }
                value = null;
            } else {
                try {
                    value = child.getType().parse(reader);
                } catch (CommandSyntaxException exception) {
                    continue;
                }
                if (reader.getCursor() == start) {
                    continue;
                }
            }
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            if (value != null) {
                childArguments.put(child.getName(), value);
            }
            CommandNode<S> result = parse(child, reader, source, childArguments);
            if (result != null && result.getCommand() != null) {
                arguments.clear();
                arguments.putAll(childArguments);
                return result;
            }
        }
        return null;
    }

    private static String readWord(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}
