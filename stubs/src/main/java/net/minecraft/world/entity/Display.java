// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.Display, as the mod uses it. Not the real class.
package net.minecraft.world.entity;

public abstract class Display extends net.minecraft.world.entity.Entity {
    public static class BlockDisplay extends net.minecraft.world.entity.Display {
    }
}
