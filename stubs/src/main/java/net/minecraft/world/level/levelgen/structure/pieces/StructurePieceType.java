// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

@FunctionalInterface
public interface StructurePieceType {
    StructurePiece m_214061_(StructurePieceSerializationContext context, CompoundTag tag); // load
}
