// Stand-in for Brigadier (com.mojang:brigadier, as Minecraft 1.20.1 ships it): com.mojang.brigadier.builder.ArgumentBuilder, as the mod uses it. Not the real class.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.Collection;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;
    private CommandNode<S> target;
    protected abstract T getThis();
    public T then(ArgumentBuilder<S, ?> argument) { return then(argument.build()); }
    public T then(CommandNode<S> node) {
        if (target != null) throw new IllegalStateException("Cannot add children to a redirected node");
        arguments.addChild(node); return getThis();
    }
    public Collection<CommandNode<S>> getArguments() { return arguments.getChildren(); }
    public T executes(Command<S> command) { this.command = command; return getThis(); }
    public Command<S> getCommand() { return command; }
    public T requires(Predicate<S> requirement) { this.requirement = requirement; return getThis(); }
    public Predicate<S> getRequirement() { return requirement; }
    public T redirect(CommandNode<S> target) {
        if (!arguments.getChildren().isEmpty()) throw new IllegalStateException("Cannot forward a node with children");
        this.target = target; return getThis();
    }
    public CommandNode<S> getRedirect() { return target; }
    public abstract CommandNode<S> build();
    protected <N extends CommandNode<S>> N withChildren(N node) { for (CommandNode<S> c : getArguments()) node.addChild(c); return node; }
}
