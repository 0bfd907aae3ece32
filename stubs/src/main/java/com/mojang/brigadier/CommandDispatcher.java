// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** A small dispatcher: walks the node tree token by token, trying literals before arguments, with backtracking. */
public class CommandDispatcher<S> {
    public static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    public static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, new LinkedHashMap<>(), 0);
        if (parse.command == null) {
            if (parse.error == null && parse.cursor >= input.length()) {
                throw new CommandSyntaxException(UNKNOWN_COMMAND, input, input.length());
            }
            if (parse.error != null) throw parse.error;
            throw new CommandSyntaxException(parse.consumed == 0 ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT, input, parse.cursor);
        }
        return parse.command.run(new CommandContext<>(source, parse.arguments));
    }

    private record Parse<S>(Command<S> command, Map<String, Object> arguments, int cursor, int consumed,
                            CommandSyntaxException error) { }

    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, int consumed) {
        int start = reader.getCursor();
        if (!reader.canRead()) {
            return new Parse<>(node.getCommand(), arguments, start, consumed, null);
        }
        Parse<S> best = null;
        // Every usable child is tried in child order and the first complete parse wins, whereas
        // Brigadier tries only the literal that matches the token when one does.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> next = new LinkedHashMap<>(arguments);
            Parse<S> result;
            // Only syntax errors are caught, so a runtime exception from a token escapes execute;
            // Brigadier turns it into a syntax error.
            try {
                Object value = child.parseToken(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
                if (!(child instanceof LiteralCommandNode)) next.put(child.getName(), value);
                if (reader.canRead()) {
                    reader.skip();
                    if (!reader.canRead()) {
                        result = new Parse<>(null, next, reader.getCursor(), consumed + 1, null);
                    } else {
                        result = parse(child, reader, source, next, consumed + 1);
                    }
                } else {
                    result = parse(child, reader, source, next, consumed + 1);
                }
            } catch (CommandSyntaxException e) {
                if (child instanceof LiteralCommandNode) continue;
                result = new Parse<>(null, next, e.getCursor(), consumed, e);
            }
            if (result.command != null) return result;
            if (best == null || result.cursor > best.cursor || result.cursor == best.cursor && best.error == null && result.error != null) {
                best = result;
            }
        }
        reader.setCursor(start);
        return best != null ? best : new Parse<>(null, arguments, start, consumed, null);
    }
}
