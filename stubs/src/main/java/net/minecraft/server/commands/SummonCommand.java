// Stand-in for Minecraft 1.20.1: net.minecraft.server.commands.SummonCommand, as the mod uses it. Not the real class.
package net.minecraft.server.commands;

public class SummonCommand {
}
