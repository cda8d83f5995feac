// Stand-in for Brigadier (com.mojang:brigadier, as Minecraft 1.20.1 ships it): com.mojang.brigadier.CommandDispatcher, as the mod uses it: a command tree that parses and runs command lines. Not the real class.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;
    public CommandDispatcher() { this(new RootCommandNode<>()); }
    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }
    public RootCommandNode<S> getRoot() { return root; }
    /**
     * Returns the node root now holds under that name, which after a merge is the older one; the
     * real dispatcher returns the newly built node.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        @SuppressWarnings("unchecked") LiteralCommandNode<S> merged = (LiteralCommandNode<S>) root.getChild(node.getName());
        return merged;
    }
    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            String msg = parse.getContext().getNodes().isEmpty() ? "Unknown command" : "Incorrect argument for command";
            throw new SimpleCommandExceptionType(new LiteralMessage(msg)).createWithContext(reader);
        }
        Command<S> command = parse.getContext().getCommand();
        // The real dispatcher reports plain Unknown command here, and it also applies redirect
        // modifiers, forks and result callbacks, which this stub does not.
        if (command == null) throw new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error")).createWithContext(reader);
        return command.run(parse.getContext().build(reader.getString()));
    }
    public ParseResults<S> parse(String command, S source) { return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source, root)); }
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : relevant(node, original)) {
            if (!child.canUse(context.getSource())) continue;
            CommandContextBuilder<S> ctx = context.copy();
            StringReader reader = new StringReader(original.getString());
            reader.setCursor(original.getCursor());
            try {
                child.parse(reader, ctx);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data")).createWithContext(reader);
            } catch (CommandSyntaxException e) { errors.put(child, e); continue; }
            ParseResults<S> result;
            // Always needs two more characters; the real dispatcher needs only one after a
            // redirect, so it still follows the redirect when only the separator space remains.
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child.getRedirect() != null ? child.getRedirect() : child, reader, ctx);
            } else {
                if (reader.canRead()) reader.skip();
                result = new ParseResults<>(ctx, reader, Map.of());
            }
            if (!result.getReader().canRead() && result.getExceptions().isEmpty()) return result;
            if (best == null || result.getReader().getCursor() > best.getReader().getCursor()) best = result;
        }
        return best != null ? best : new ParseResults<>(context, original, errors);
    }
    /** A literal that matches the next word is the only choice; otherwise the argument children are tried in order. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        List<CommandNode<S>> out = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (!(c instanceof LiteralCommandNode)) out.add(c);
        return out;
    }
}
