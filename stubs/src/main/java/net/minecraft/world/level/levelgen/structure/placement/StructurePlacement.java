// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.placement.StructurePlacement, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.structure.placement;

public abstract class StructurePlacement {
}
