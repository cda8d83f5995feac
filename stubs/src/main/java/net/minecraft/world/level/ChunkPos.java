// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.ChunkPos, as the mod uses it. Not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int f_45578_, f_45579_; // x, z

    public ChunkPos(int x, int z) { f_45578_ = x; f_45579_ = z; }
    public ChunkPos(BlockPos pos) { this(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    public ChunkPos(long packed) { this((int) packed, (int) (packed >> 32)); }

    public static long m_45589_(int x, int z) { return (long) x & 4294967295L | ((long) z & 4294967295L) << 32; } // asLong
    public static long m_151388_(BlockPos pos) { return m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); } // asLong
    public long m_45588_() { return m_45589_(f_45578_, f_45579_); } // toLong
    public int m_45604_() { return f_45578_ << 4; } // getMinBlockX
    public int m_45605_() { return f_45579_ << 4; } // getMinBlockZ
    public int m_45608_() { return (f_45578_ << 4) + 15; } // getMaxBlockX
    public int m_45609_() { return (f_45579_ << 4) + 15; } // getMaxBlockZ
    public int m_151390_() { return (f_45578_ << 4) + 8; } // getMiddleBlockX
    public int m_151393_() { return (f_45579_ << 4) + 8; } // getMiddleBlockZ
    public int m_151382_(int x) { return m_45604_() + x; } // getBlockX
    public int m_151391_(int z) { return m_45605_() + z; } // getBlockZ
    public BlockPos m_45615_() { return new BlockPos(m_45604_(), 0, m_45605_()); } // getWorldPosition
    public BlockPos m_151394_(int y) { return new BlockPos(m_151390_(), y, m_151393_()); } // getMiddleBlockPosition
    public BlockPos m_151384_(int x, int y, int z) { return new BlockPos(m_45604_() + x, y, m_45605_() + z); } // getBlockAt
    public int m_45594_(ChunkPos o) { return Math.max(Math.abs(f_45578_ - o.f_45578_), Math.abs(f_45579_ - o.f_45579_)); } // getChessboardDistance

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_; }
    /**
     * This stub hashes with Long.hashCode of the packed pair; the game mixes x and z with its own
     * formula, so hash-ordered collections iterate in a different order.
     */
    @Override public int hashCode() { return Long.hashCode(m_45588_()); }
    @Override public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
