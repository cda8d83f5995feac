/*
 * Declares a structure type for sage thrones that natural world generation never starts, because
 * its generation point is always empty. Its piece can still be constructed, saved and loaded. Both
 * the structure type and the piece type come from objects registered in GaldeTra.
 */
package com.galdetra;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** Structure type for sage thrones; it never picks a generation point on its own. */
public final class SageThroneStructure extends Structure {
    public static final Codec<SageThroneStructure> CODEC = m_226607_(SageThroneStructure::new);

    public SageThroneStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        // An empty result means the generator finds no start for this structure anywhere.
        return Optional.empty();
    }

    @Override
    public StructureType<?> m_213658_() {
        return GaldeTra.SAGE_THRONE_STRUCTURE.get();
    }

    /** Throne structure piece; it saves no extra data and places no blocks itself. */
    public static final class Piece extends StructurePiece {
        /**
         * New piece at generation depth 0 with the given bounds.
         */
        public Piece(BoundingBox bounds) {
            super(GaldeTra.SAGE_THRONE_PIECE.get(), 0, bounds);
        }

        /**
         * Load constructor; the base class reads the bounds and depth back from the tag.
         */
        public Piece(StructurePieceSerializationContext context, CompoundTag tag) {
            super(GaldeTra.SAGE_THRONE_PIECE.get(), tag);
        }

        /**
         * Writes nothing beyond the base fields, matching the load constructor, which reads
         * nothing extra.
         */
        @Override
        protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        }

        /**
         * Places no blocks, so the piece adds only its bounding box to the structure.
         */
        @Override
        public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos origin) {
        }
    }
}
