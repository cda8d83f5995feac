// Stand-in for Brigadier (com.mojang:brigadier, as Minecraft 1.20.1 ships it): com.mojang.brigadier.builder.RequiredArgumentBuilder, as the mod uses it. Not the real class.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.ArgumentCommandNode;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;
    private SuggestionProvider<S> suggestions;
    private RequiredArgumentBuilder(String name, ArgumentType<T> type) { this.name = name; this.type = type; }
    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) { return new RequiredArgumentBuilder<>(name, type); }
    public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> provider) { this.suggestions = provider; return this; }
    public SuggestionProvider<S> getSuggestionsProvider() { return suggestions; }
    public String getName() { return name; }
    public ArgumentType<T> getType() { return type; }
    protected RequiredArgumentBuilder<S, T> getThis() { return this; }
    public ArgumentCommandNode<S, T> build() { return withChildren(new ArgumentCommandNode<>(name, type, getCommand(), getRequirement(), getRedirect(), suggestions)); }
}
