// Stand-in for Brigadier (com.mojang:brigadier, as Minecraft 1.20.1 ships it): com.mojang.brigadier.ParseResults. Not the real class.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

public record ParseResults<S>(CommandContextBuilder<S> getContext, StringReader getReader, Map<CommandNode<S>, CommandSyntaxException> getExceptions) {}
