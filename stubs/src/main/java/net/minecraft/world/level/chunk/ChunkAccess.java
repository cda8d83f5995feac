// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.ChunkAccess, as the mod uses it. Not the real class:
// a 16-wide column of the level it views; block reads and writes go to that level.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements BlockGetter {
    protected final BlockGetter level;
    protected final ChunkPos f_187604_; // chunkPos
    private boolean unsaved;
    private final ChunkData own = new ChunkData();

    protected ChunkAccess(BlockGetter level, ChunkPos pos) {
        this.level = level; this.f_187604_ = pos;
    }

    public ChunkPos m_7697_() { return f_187604_; } // getPos
    public void m_8092_(boolean b) { unsaved = b; } // setUnsaved
    public boolean m_6344_() { return unsaved; } // isUnsaved
    @Override public int m_141928_() { return level.m_141928_(); }
    @Override public int m_141937_() { return level.m_141937_(); }
    @Override public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return level.m_7702_(pos); }
    // sets a block of this column in the viewed level; the state that was there, or null if nothing changed
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) { // setBlockState
        BlockState old = m_8055_(pos);
        if (!(level instanceof LevelAccessor writer) || !writer.m_7731_(pos, state, 3)) return null;
        unsaved = true;
        return old;
    }
    public LevelChunkSection[] m_7103_() { ChunkData d = data(); if (d.sections == null) { d.sections = new LevelChunkSection[m_151559_()]; for (int i = 0; i < d.sections.length; i++) d.sections[i] = newSection(i); } return d.sections; } // getSections
    // a section's biomes come from its level's generator (plains where there is none)
    private LevelChunkSection newSection(int index) {
        LevelChunkSection section = new LevelChunkSection();
        if (level instanceof net.minecraft.server.level.ServerLevel server && server.m_7726_().m_8481_() != null)
            section.m_280631_(server.m_7726_().m_8481_().m_62218_(), null, f_187604_.m_45604_() >> 2, m_151568_(index) * 4, f_187604_.m_45605_() >> 2);
        return section;
    }
    public LevelChunkSection m_183278_(int index) { return m_7103_()[index]; } // getSection
    public int m_5885_(Heightmap.Types type, int x, int z) { // getHeight: the y above the column's highest block the type counts
        int bx = f_187604_.m_45604_() + (x & 15), bz = f_187604_.m_45605_() + (z & 15);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) if (type.m_64299_().test(m_8055_(p.m_122178_(bx, y, bz)))) return y + 1;
        return m_141937_();
    }

    // biome sections, structure starts and references: kept by the level per chunk position (a chunk object here is only a view)
    public static final class ChunkData {
        LevelChunkSection[] sections;
        final Map<Structure, StructureStart> starts = new HashMap<>();
        final Map<Structure, LongSet> references = new HashMap<>();
    }
    private ChunkData data() { return level instanceof Level l ? l.chunkData(f_187604_) : own; }
    public StructureStart m_213652_(Structure structure) { return data().starts.get(structure); } // getStartForStructure
    public void m_213792_(Structure structure, StructureStart start) { data().starts.put(structure, start); unsaved = true; } // setStartForStructure
    public Map<Structure, StructureStart> m_6633_() { return data().starts; } // getAllStarts
    public LongSet m_213649_(Structure structure) { return data().references.getOrDefault(structure, new LongOpenHashSet()); } // getReferencesForStructure
    public void m_213843_(Structure structure, long chunk) { data().references.computeIfAbsent(structure, k -> new LongOpenHashSet()).add(chunk); unsaved = true; } // addReferenceForStructure
    public Map<Structure, LongSet> m_62769_() { return data().references; } // getAllReferences
}
