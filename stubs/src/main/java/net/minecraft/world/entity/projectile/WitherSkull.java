// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.WitherSkull, as the mod uses it. Not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class WitherSkull extends AbstractHurtingProjectile {
    private boolean dangerous;
    public WitherSkull(EntityType<? extends WitherSkull> type, Level level) { super(type, level); }
    public WitherSkull(Level level, LivingEntity shooter, double dx, double dy, double dz) { super(EntityType.f_20498_, shooter, dx, dy, dz, level); }
    public boolean m_37635_() { return dangerous; }
    public void m_37629_(boolean v) { dangerous = v; }
    @Override protected float m_6884_() { return dangerous ? 0.73F : super.m_6884_(); }
    @Override protected boolean m_5931_() { return false; }
    @Override protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        if (m_9236_().f_46443_) return;
        var target = hit.m_82443_();
        boolean hurt = m_19749_() instanceof LivingEntity owner
                ? target.m_6469_(m_269291_().m_269383_(this, owner), 8.0F)
                : target.m_6469_(m_269291_().m_269425_(), 5.0F);
        // Always 200 ticks here; the game scales this with difficulty (none on easy) and heals a
        // living owner by 5 on a kill.
        if (hurt && target instanceof LivingEntity living) living.m_147207_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19615_, 200, 1), m_19749_());
    }
    /**
     * The game explodes the skull where it hits before discarding it.
     */
    @Override protected void m_6532_(HitResult hit) { super.m_6532_(hit); if (!m_9236_().f_46443_) m_146870_(); }
    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("dangerous", dangerous); }
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); dangerous = tag.m_128471_("dangerous"); }
}
