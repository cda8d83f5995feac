// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.ClipContext, as the mod uses it. Not the real class.
package net.minecraft.world.level;

public class ClipContext {
    public enum Block {
        ;
    }
    public enum Fluid {
        ;
    }
}
