// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.StructureManager, as the mod uses it. Not the real class:
// finds structure starts through the starts and references its level's chunks keep.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import it.unimi.dsi.fastutil.longs.LongSet;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }

    public StructureStart m_220512_(SectionPos section, Structure structure, ChunkAccess chunk) { return chunk.m_213652_(structure); } // getStartForStructure
    /**
     * Only bumps the start's own count; the game also records the reference in its structure check
     * cache.
     */
    public void m_220484_(StructureStart start) { start.m_73607_(); } // addReference
    /**
     * Reads the start stored in that chunk and never answers CHUNK_LOAD_NEEDED, which the game's
     * structure check can give.
     */
    public StructureCheckResult m_220473_(ChunkPos pos, Structure structure, boolean skipReferenced) { // checkStructurePresence
        StructureStart start = level.m_6325_(pos.f_45578_, pos.f_45579_).m_213652_(structure);
        if (start == null || !start.m_73603_() || skipReferenced && !start.m_73606_()) return StructureCheckResult.START_NOT_PRESENT;
        return StructureCheckResult.START_PRESENT;
    }
    // every valid start of a matching structure that the chunk at pos references
    public List<StructureStart> m_220477_(ChunkPos pos, Predicate<Structure> filter) { // startsForStructure
        List<StructureStart> out = new ArrayList<>();
        for (Map.Entry<Structure, LongSet> e : level.m_6325_(pos.f_45578_, pos.f_45579_).m_62769_().entrySet()) {
            if (!filter.test(e.getKey())) continue;
            for (long ref : e.getValue()) {
                ChunkPos c = new ChunkPos(ref);
                StructureStart s = level.m_6325_(c.f_45578_, c.f_45579_).m_213652_(e.getKey());
                if (s != null && s.m_73603_() && !out.contains(s)) out.add(s);
            }
        }
        return out;
    }
    public StructureStart m_220494_(BlockPos pos, Structure structure) { // getStructureAt
        for (StructureStart s : m_220477_(new ChunkPos(pos), st -> st == structure)) if (s.m_73601_().m_71051_(pos)) return s;
        return StructureStart.f_73561_;
    }
    public StructureStart m_220491_(BlockPos pos, TagKey<Structure> tag) { // getStructureWithPieceAt
        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
        for (StructureStart s : m_220477_(new ChunkPos(pos), st -> registry.m_263177_(st).m_203656_(tag)))
            for (StructurePiece piece : s.m_73602_()) if (piece.m_73547_().m_71051_(pos)) return s;
        return StructureStart.f_73561_;
    }
}
