// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.StructureType, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.structure;

public interface StructureType<S extends net.minecraft.world.level.levelgen.structure.Structure> {
}
