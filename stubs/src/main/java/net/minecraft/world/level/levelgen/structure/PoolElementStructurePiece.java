// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.structure;

public class PoolElementStructurePiece extends net.minecraft.world.level.levelgen.structure.StructurePiece {
}
