// Stand-in for Minecraft 1.20.1: net.minecraft.core.SectionPos, as the mod uses it: a 16x16x16 section's coordinates. Not the real class.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    SectionPos(int x, int y, int z) { super(x, y, z); }
    /** The lowest section of a chunk. */
    public static SectionPos m_175562_(net.minecraft.world.level.chunk.ChunkAccess chunk) {
        return new SectionPos(chunk.m_7697_().f_45578_, m_123171_(chunk.m_141937_()), chunk.m_7697_().f_45579_);
    }
    public static int m_123171_(int block) { return block >> 4; }
    public static int m_123223_(int section) { return section << 4; }
}
