// Stand-in for Brigadier (com.mojang:brigadier, as Minecraft 1.20.1 ships it): com.mojang.brigadier.context.ParsedArgument. Not the real class.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(int start, int end, T getResult) {}
