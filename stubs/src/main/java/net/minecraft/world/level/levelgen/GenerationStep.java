// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.GenerationStep, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public enum Carving {
        ;
    }
    public enum Decoration {
        ;
    }
}
