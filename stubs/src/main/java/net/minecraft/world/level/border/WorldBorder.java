// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.border.WorldBorder, as the mod uses it. Not the real class: a square centred border (no lerping).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7;

    public double m_61955_() { return Math.max(centerX - size / 2, -2.9999984E7); } // getMinX
    public double m_61956_() { return Math.max(centerZ - size / 2, -2.9999984E7); } // getMinZ
    public double m_61957_() { return Math.min(centerX + size / 2, 2.9999984E7); } // getMaxX
    public double m_61958_() { return Math.min(centerZ + size / 2, 2.9999984E7); } // getMaxZ
    public double m_6347_() { return centerX; } // getCenterX
    public double m_6345_() { return centerZ; } // getCenterZ
    public double m_61959_() { return size; } // getSize
    /**
     * Unlike Minecraft, setting the centre or size informs no listeners, so nothing else learns of
     * the change.
     */
    public void m_61949_(double x, double z) { centerX = x; centerZ = z; } // setCenter
    public void m_61917_(double s) { size = s; } // setSize
    public boolean m_61937_(BlockPos pos) { return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_() && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_(); } // isWithinBounds
    public boolean m_156093_(double x, double z) { return x >= m_61955_() && x < m_61957_() && z >= m_61956_() && z < m_61958_(); } // isWithinBounds
    public boolean m_61927_(net.minecraft.world.level.ChunkPos c) { return c.m_45608_() > m_61955_() && c.m_45604_() < m_61957_() && c.m_45609_() > m_61956_() && c.m_45605_() < m_61958_(); } // isWithinBounds
    public boolean m_61935_(AABB box) { return box.f_82291_ > m_61955_() && box.f_82288_ < m_61957_() && box.f_82293_ > m_61956_() && box.f_82290_ < m_61958_(); } // isWithinBounds
    public double m_61941_(double x, double z) { return Math.min(Math.min(x - m_61955_(), m_61957_() - x), Math.min(z - m_61956_(), m_61958_() - z)); } // getDistanceToBorder
}
