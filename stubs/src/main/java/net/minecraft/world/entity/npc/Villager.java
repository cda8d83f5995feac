// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.npc.Villager, as the mod uses it. Not the real class.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData data = new VillagerData(VillagerProfession.f_35585_, 1);
    private int villagerXp;
    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }
    public VillagerData m_7141_() { return data; }
    public void m_34375_(VillagerData d) { data = d; }
    public int m_7809_() { return villagerXp; }
    private net.minecraft.core.BlockPos home; // the bed it claimed (the game keeps it in the brain's home memory)
    /** As the game's villager brain does: one without a home claims the nearest free bed within 48 blocks, looking once a second. */
    @Override protected void m_8024_() {
        super.m_8024_();
        if (home == null && f_19797_ % 20 == 0 && m_9236_() instanceof net.minecraft.server.level.ServerLevel level)
            level.m_8904_().m_27181_(type -> type.m_203565_(net.minecraft.world.entity.ai.village.poi.PoiTypes.f_218060_), m_20183_(), 48,
                            net.minecraft.world.entity.ai.village.poi.PoiManager.Occupancy.HAS_SPACE)
                    .min(java.util.Comparator.comparingDouble(r -> r.m_27257_().m_123331_(m_20183_())))
                    .filter(net.minecraft.world.entity.ai.village.poi.PoiRecord::m_27255_).ifPresent(r -> home = r.m_27257_());
    }
    public void m_35546_(int xp) { villagerXp = xp; }
}
