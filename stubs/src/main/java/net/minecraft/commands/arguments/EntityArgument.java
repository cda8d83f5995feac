// Stand-in for Minecraft 1.20.1: net.minecraft.commands.arguments.EntityArgument, as the mod uses it. Not the real class.
package net.minecraft.commands.arguments;

public class EntityArgument implements com.mojang.brigadier.arguments.ArgumentType<net.minecraft.commands.arguments.selector.EntitySelector> {
}
