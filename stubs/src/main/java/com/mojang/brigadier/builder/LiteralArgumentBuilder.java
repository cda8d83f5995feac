// Stand-in for Brigadier (com.mojang:brigadier, as Minecraft 1.20.1 ships it): com.mojang.brigadier.builder.LiteralArgumentBuilder, as the mod uses it. Not the real class.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;
    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }
    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }
    public String getLiteral() { return literal; }
    protected LiteralArgumentBuilder<S> getThis() { return this; }
    public LiteralCommandNode<S> build() { return withChildren(new LiteralCommandNode<>(literal, getCommand(), getRequirement(), getRedirect())); }
}
