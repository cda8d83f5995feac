// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece, as the mod uses it. Not the real class (templates are not placed here).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

public class PoolElementStructurePiece extends StructurePiece {
    protected final StructurePoolElement f_72591_; // element
    protected BlockPos f_72592_; // position

    public PoolElementStructurePiece(StructurePieceType type, StructurePoolElement element, BlockPos position, BoundingBox box) { super(type, 0, box); this.f_72591_ = element; this.f_72592_ = position; }

    public StructurePoolElement m_209918_() { return f_72591_; } // getElement
    public BlockPos m_72646_() { return f_72592_; } // getPosition
    /**
     * Only the position is saved in this stub, while Minecraft also writes the pool element, the
     * rotation, the ground level delta and the junctions.
     */
    @Override protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) { tag.m_128405_("PosX", f_72592_.m_123341_()); tag.m_128405_("PosY", f_72592_.m_123342_()); tag.m_128405_("PosZ", f_72592_.m_123343_()); }
    /**
     * Places nothing in this stub, while Minecraft places the element's template blocks inside the
     * chunk box.
     */
    @Override public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos origin) {}
}
