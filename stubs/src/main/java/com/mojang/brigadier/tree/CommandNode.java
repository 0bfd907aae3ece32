// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public abstract String getName();

    /** Parses this node's token at the reader's cursor; returns the argument value (or the literal). */
    public abstract Object parseToken(StringReader reader) throws CommandSyntaxException;

    public List<CommandNode<S>> getChildren() {
        List<CommandNode<S>> sorted = new ArrayList<>();
        for (CommandNode<S> child : children.values()) if (child instanceof LiteralCommandNode) sorted.add(child);
        for (CommandNode<S> child : children.values()) if (!(child instanceof LiteralCommandNode)) sorted.add(child);
        return sorted;
    }

    /**
     * Accepts any node, a root included; Brigadier throws UnsupportedOperationException when a
     * RootCommandNode is added as a child.
     */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> grandChild : node.children.values()) existing.addChild(grandChild);
    }
}
