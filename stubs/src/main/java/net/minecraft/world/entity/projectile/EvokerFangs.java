// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.EvokerFangs, as the mod uses it. Not the real class.
// Bites once after its warm-up, hurting living entities in its box, then disappears.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EvokerFangs extends Entity {
    private int warmupDelayTicks, lifeTicks = 22;
    private boolean sentSpikeEvent;
    private LivingEntity owner;
    private UUID ownerUUID;
    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) { super(type, level); }
    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmup, LivingEntity owner) {
        this(EntityType.f_20569_, level); warmupDelayTicks = warmup; m_19718_(owner); m_146922_(yRot * (180F / (float) Math.PI)); m_6034_(x, y, z);
    }
    @Override protected void m_8097_() {}
    public void m_19718_(LivingEntity o) { owner = o; ownerUUID = o == null ? null : o.m_20148_(); }
    public LivingEntity m_19749_() {
        if (owner == null && ownerUUID != null && m_9236_() instanceof ServerLevel s && s.m_8791_(ownerUUID) instanceof LivingEntity l) owner = l;
        return owner;
    }
    @Override public void m_8119_() {
        super.m_8119_();
        // On the client the stub does nothing, where the game counts down the bite animation that
        // event 4 starts.
        if (m_9236_().f_46443_) return;
        if (--warmupDelayTicks < 0) {
            if (warmupDelayTicks == -8)
                for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, m_20191_().m_82377_(0.2, 0.0, 0.2))) dealDamageTo(e);
            if (!sentSpikeEvent) { m_9236_().m_7605_(this, (byte) 4); sentSpikeEvent = true; }
            if (--lifeTicks < 0) m_146870_();
        }
    }
    private void dealDamageTo(LivingEntity target) {
        LivingEntity o = m_19749_();
        if (!target.m_6084_() || target.m_20147_() || target == o) return;
        if (o == null) target.m_6469_(m_269291_().m_269425_(), 6.0F);
        else if (!o.m_7307_(target)) target.m_6469_(m_269291_().m_269104_(this, o), 6.0F);
    }
    @Override protected void m_7378_(CompoundTag tag) { warmupDelayTicks = tag.m_128451_("Warmup"); if (tag.m_128403_("Owner")) ownerUUID = tag.m_128342_("Owner"); }
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128405_("Warmup", warmupDelayTicks); if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID); }
}
