// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.CarvingMask, as the mod uses it. Not the real class: the carved cells of one chunk.
package net.minecraft.world.level.chunk;

import java.util.BitSet;

public class CarvingMask {
    private final int minY;
    private final BitSet mask;

    public CarvingMask(int height, int minY) { this.minY = minY; this.mask = new BitSet(256 * height); }

    private int index(int x, int y, int z) { return x & 15 | (z & 15) << 4 | y - minY << 8; }
    public void m_187585_(int x, int y, int z) { mask.set(index(x, y, z)); } // set
    public boolean m_187594_(int x, int y, int z) { return mask.get(index(x, y, z)); } // get
}
