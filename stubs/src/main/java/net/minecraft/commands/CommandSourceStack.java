// Stand-in for Minecraft 1.20.1: net.minecraft.commands.CommandSourceStack, as the mod uses it. Not the real class.
package net.minecraft.commands;

public class CommandSourceStack implements net.minecraft.commands.SharedSuggestionProvider {
}
