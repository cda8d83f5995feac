// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.StructurePiece, as the mod uses it. Not the real class.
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

public abstract class StructurePiece {
    protected final StructurePieceType f_73382_; // type
    protected BoundingBox f_73383_; // boundingBox
    protected int f_73384_; // genDepth

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) { this.f_73382_ = type; this.f_73384_ = genDepth; this.f_73383_ = box; }
    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        // A "BB" array that is not six ints gives a zero box here, while Minecraft fails with an
        // exception; the "O" orientation is not read either.
        this(type, tag.m_128451_("GD"), box(tag.m_128465_("BB")));
    }
    private static BoundingBox box(int[] a) { return a.length == 6 ? new BoundingBox(a[0], a[1], a[2], a[3], a[4], a[5]) : new BoundingBox(0, 0, 0, 0, 0, 0); }

    public BoundingBox m_73547_() { return f_73383_; } // getBoundingBox
    public int m_73548_() { return f_73384_; } // getGenDepth
    public StructurePieceType m_210042_() { return f_73382_; } // getType
    public final CompoundTag m_192646_(StructurePieceSerializationContext context) { // createTag
        CompoundTag tag = new CompoundTag();
        // Unlike Minecraft's createTag, no "id" for the piece type and no "O" orientation are
        // written.
        tag.m_128385_("BB", f_73383_.toArray());
        tag.m_128405_("GD", f_73384_);
        m_183620_(context, tag);
        return tag;
    }
    protected abstract void m_183620_(StructurePieceSerializationContext context, CompoundTag tag); // addAdditionalSaveData
    public abstract void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos origin); // postProcess
}
