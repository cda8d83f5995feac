// Stand-in for Brigadier (com.mojang:brigadier, as Minecraft 1.20.1 ships it): com.mojang.brigadier.context.CommandContextBuilder. Not the real class.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    final Map<String, Object> arguments = new LinkedHashMap<>();
    final List<CommandNode<S>> nodes = new ArrayList<>();
    private final S source;
    private final CommandNode<S> root;
    Command<S> command;
    public CommandContextBuilder(S source, CommandNode<S> root) { this.source = source; this.root = root; }
    public S getSource() { return source; }
    public CommandNode<S> getRootNode() { return root; }
    public List<CommandNode<S>> getNodes() { return nodes; }
    public CommandContextBuilder<S> withArgument(String name, Object value) { arguments.put(name, value); return this; }
    /**
     * Unlike Brigadier's builder, withNode here also sets the command to the node's, which
     * Brigadier leaves to a separate withCommand call, and nodes are kept without their input
     * ranges.
     */
    public CommandContextBuilder<S> withNode(CommandNode<S> node) { nodes.add(node); command = node.getCommand(); return this; }
    public Command<S> getCommand() { return command; }
    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> c = new CommandContextBuilder<>(source, root);
        c.arguments.putAll(arguments); c.nodes.addAll(nodes); c.command = command; return c;
    }
    public CommandContext<S> build(String input) { return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, root, List.copyOf(nodes)); }
}
