// Stand-in for Minecraft 1.20.1: net.minecraft.commands.arguments.EntityAnchorArgument, as the mod uses it. Not the real class.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument implements com.mojang.brigadier.arguments.ArgumentType<net.minecraft.commands.arguments.EntityAnchorArgument.Anchor> {
    public enum Anchor {
        ;
    }
}
