// Stand-in for Minecraft 1.20.1: net.minecraft.commands.arguments.selector.EntitySelector, as the mod uses it. Not the real class.
package net.minecraft.commands.arguments.selector;

public class EntitySelector {
}
