// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement, as the mod's mixins name it. Not the real class:
// no jigsaw structure is generated here, so nothing builds a Placer yet.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;

public class JigsawPlacement {
    /** Places a structure's pieces from its pools, one level of children after another. */
    static final class Placer {
        private final StructureTemplatePool pool;
        private final int maxDepth;
        private final List<? super PoolElementStructurePiece> f_210319_; // pieces
        private final RandomSource random;

        Placer(StructureTemplatePool pool, int maxDepth, List<? super PoolElementStructurePiece> pieces, RandomSource random) {
            this.pool = pool; this.maxDepth = maxDepth; this.f_210319_ = pieces; this.random = random;
        }

        /** tryPlacingChildren: a child piece of the pool's shuffled elements at the piece (the first one; templates have no jigsaw blocks here). */
        void m_227264_(PoolElementStructurePiece piece, int depth, boolean useExpansionHack, net.minecraft.world.level.BlockGetter level, RandomState randomState) {
            if (depth >= maxDepth) return;
            List<StructurePoolElement> candidates = pool.m_227362_(random);
            if (!candidates.isEmpty()) f_210319_.add(new PoolElementStructurePiece(null, candidates.get(0), piece.m_72646_(), piece.m_73547_()));
        }
    }
}
