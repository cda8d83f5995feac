// Stand-in for Minecraft 1.20.1: net.minecraft.core.SectionPos, as the mod uses it: a 16x16x16 section's coordinates. Not the real class.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    SectionPos(int x, int y, int z) { super(x, y, z); }
    public static SectionPos m_123173_(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos m_123199_(BlockPos p) { return new SectionPos(m_123171_(p.m_123341_()), m_123171_(p.m_123342_()), m_123171_(p.m_123343_())); }
    /** The lowest section of a chunk. */
    public static SectionPos m_175562_(net.minecraft.world.level.chunk.ChunkAccess chunk) {
        return new SectionPos(chunk.m_7697_().f_45578_, m_123171_(chunk.m_141937_()), chunk.m_7697_().f_45579_);
    }
    public static int m_123171_(int block) { return block >> 4; }
    public static int m_123223_(int section) { return section << 4; }
    public int m_123170_() { return m_123341_(); }
    public int m_123206_() { return m_123342_(); }
    public int m_123222_() { return m_123343_(); }
    public BlockPos m_123249_() { return new BlockPos(m_123223_(m_123341_()), m_123223_(m_123342_()), m_123223_(m_123343_())); }
}
