// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.Structure, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
    public static final class GenerationContext {
    }
    public static final class GenerationStub {
    }
    public static final class StructureSettings {
    }
}
