// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.StructureStart, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

public class StructureStart {
    public static final StructureStart f_73561_ = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of())); // INVALID_START
    private final Structure structure;
    private final PiecesContainer pieceContainer;
    private final ChunkPos chunkPos;
    private int references;
    private BoundingBox cachedBoundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {
        this.structure = structure; this.chunkPos = chunkPos; this.references = references; this.pieceContainer = pieces;
    }

    public boolean m_73603_() { return !pieceContainer.m_192751_(); } // isValid
    public List<StructurePiece> m_73602_() { return pieceContainer.f_192741_(); } // getPieces
    public ChunkPos m_163625_() { return chunkPos; } // getChunkPos
    public Structure m_226861_() { return structure; } // getStructure
    public BoundingBox m_73601_() { // getBoundingBox
        // The pieces' box is cached unchanged here, while Minecraft passes it through the
        // structure's adjustBoundingBox first.
        if (cachedBoundingBox == null) cachedBoundingBox = pieceContainer.m_192758_();
        return cachedBoundingBox;
    }
    public int m_73608_() { return references; } // getReferences
    public boolean m_73606_() { return references < 1; } // canBeReferenced
    public void m_73607_() { references++; } // addReference
}
