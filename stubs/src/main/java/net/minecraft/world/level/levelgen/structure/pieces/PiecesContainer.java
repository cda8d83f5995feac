// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class PiecesContainer {
    private final List<StructurePiece> pieces;

    public PiecesContainer(List<StructurePiece> pieces) { this.pieces = List.copyOf(pieces); }

    public List<StructurePiece> f_192741_() { return pieces; } // pieces
    public boolean m_192751_() { return pieces.isEmpty(); } // isEmpty
    public BoundingBox m_192758_() { // calculateBoundingBox
        // With no pieces this throws IndexOutOfBoundsException, while Minecraft throws
        // IllegalStateException.
        BoundingBox box = pieces.get(0).m_73547_();
        for (StructurePiece p : pieces) box = box.encapsulate(p.m_73547_());
        return box;
    }
}
