// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.village.poi.PoiManager, as the mod uses it. Not the real class.
// Keeps the level's points of interest by position.
package net.minecraft.world.entity.ai.village.poi;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {
    public enum Occupancy {
        HAS_SPACE(PoiRecord::m_27247_), IS_OCCUPIED(PoiRecord::m_27248_), ANY(r -> true);
        private final Predicate<? super PoiRecord> test;
        Occupancy(Predicate<? super PoiRecord> test) { this.test = test; }
        public Predicate<? super PoiRecord> m_27223_() { return test; }
    }
    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();
    public void m_217919_(BlockPos pos, Holder<PoiType> type) { records.put(pos.m_7949_(), new PoiRecord(pos.m_7949_(), type)); }
    public void m_27079_(BlockPos pos) { records.remove(pos); }
    public boolean m_27091_(BlockPos pos, Predicate<Holder<PoiType>> filter) { PoiRecord r = records.get(pos); return r != null && filter.test(r.m_218018_()); }
    /**
     * Tests every record of the level in insertion order; the game only visits the chunk sections
     * around the center.
     */
    public Stream<PoiRecord> m_27181_(Predicate<Holder<PoiType>> filter, BlockPos center, int radius, Occupancy occupancy) {
        double r2 = (double) radius * radius;
        return records.values().stream().filter(r -> r.m_27257_().m_123331_(center) <= r2 && filter.test(r.m_218018_()) && occupancy.m_27223_().test(r));
    }
    public Stream<BlockPos> m_27138_(Predicate<Holder<PoiType>> filter, Predicate<BlockPos> posFilter, BlockPos center, int radius, Occupancy occupancy) {
        return m_27181_(filter, center, radius, occupancy).map(PoiRecord::m_27257_).filter(posFilter);
    }
}
