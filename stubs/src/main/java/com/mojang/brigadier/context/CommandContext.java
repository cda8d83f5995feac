// Stand-in for Brigadier (com.mojang:brigadier, as Minecraft 1.20.1 ships it): com.mojang.brigadier.context.CommandContext, as the mod uses it. Not the real class.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final Command<S> command;
    private final CommandNode<S> root;
    private final List<CommandNode<S>> nodes;
    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command, CommandNode<S> root, List<CommandNode<S>> nodes) {
        this.source = source; this.input = input; this.arguments = arguments; this.command = command; this.root = root; this.nodes = nodes;
    }
    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getRootNode() { return root; }
    public List<CommandNode<S>> getNodes() { return nodes; }
    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object v = arguments.get(name);
        // A primitive class accepts any non-null value, so asking for int on a String fails later
        // at unboxing, where the real class compares the wrapper type and throws here.
        if (clazz.isInstance(v) || clazz.isPrimitive() && v != null) { @SuppressWarnings("unchecked") V r = (V) v; return r; }
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + v.getClass().getSimpleName() + ", not " + clazz);
    }
}
