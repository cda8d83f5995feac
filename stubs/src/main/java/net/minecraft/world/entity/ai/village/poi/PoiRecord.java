// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.village.poi.PoiRecord, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> poiType;
    private int freeTickets;
    public PoiRecord(BlockPos pos, Holder<PoiType> type) { this.pos = pos; this.poiType = type; this.freeTickets = type.m_203334_().maxTickets(); }
    public BlockPos m_27257_() { return pos; }
    public Holder<PoiType> m_218018_() { return poiType; }
    public boolean m_27247_() { return freeTickets > 0; }
    public boolean m_27248_() { return freeTickets < poiType.m_203334_().maxTickets(); }
    /**
     * No dirty callback runs here, unlike the game, which marks the record's section for saving.
     */
    public boolean m_27255_() { if (freeTickets <= 0) return false; freeTickets--; return true; }
    public boolean m_27250_() { if (freeTickets >= poiType.m_203334_().maxTickets()) return false; freeTickets++; return true; }
}
