// Stand-in for Minecraft 1.20.1: net.minecraft.commands.Commands, as the mod uses it. Not the real class.
package net.minecraft.commands;

public class Commands {
}
