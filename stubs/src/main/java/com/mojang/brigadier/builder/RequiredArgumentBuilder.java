// Stand-in for Brigadier, as Minecraft 1.20.1 ships it: com.mojang.brigadier.builder.RequiredArgumentBuilder, as the mod uses it. Not the real class.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<S, T> extends com.mojang.brigadier.builder.ArgumentBuilder<S, com.mojang.brigadier.builder.RequiredArgumentBuilder<S, T>> {
}
