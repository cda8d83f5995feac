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
    private net.minecraft.core.BlockPos jobSite; // the workstation it claimed (the brain's job site memory)
    /**
     * As the game's villager brain does, looking once a second: one without a home claims the nearest free bed within 48
     * blocks, and an unemployed grown one the nearest free job site of any profession, whose profession he takes.
     */
    @Override protected void m_8024_() {
        super.m_8024_();
        if (f_19797_ % 20 != 0 || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        if (home == null) claim(level, type -> type.m_203565_(net.minecraft.world.entity.ai.village.poi.PoiTypes.f_218060_)).ifPresent(r -> home = r.m_27257_());
        if (jobSite == null && data.m_35571_() == VillagerProfession.f_35585_ && !m_6162_())
            claim(level, type -> profession(type) != null).ifPresent(r -> { jobSite = r.m_27257_(); data = data.m_35565_(profession(r.m_218018_())); });
    }

    /** Takes a ticket of the nearest free point of interest of the kind within 48 blocks. */
    private java.util.Optional<net.minecraft.world.entity.ai.village.poi.PoiRecord> claim(net.minecraft.server.level.ServerLevel level,
            java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.entity.ai.village.poi.PoiType>> kind) {
        return level.m_8904_().m_27181_(kind, m_20183_(), 48, net.minecraft.world.entity.ai.village.poi.PoiManager.Occupancy.HAS_SPACE)
                .min(java.util.Comparator.comparingDouble(r -> r.m_27257_().m_123331_(m_20183_())))
                .filter(net.minecraft.world.entity.ai.village.poi.PoiRecord::m_27255_);
    }

    /** The registered profession that may take a job site of this kind, or null. */
    private static VillagerProfession profession(net.minecraft.core.Holder<net.minecraft.world.entity.ai.village.poi.PoiType> type) {
        return net.minecraftforge.registries.ForgeRegistries.VILLAGER_PROFESSIONS.getValues().stream()
                .filter(p -> p.acquirableJobSite().test(type)).findFirst().orElse(null);
    }
    public void m_35546_(int xp) { villagerXp = xp; }
}
