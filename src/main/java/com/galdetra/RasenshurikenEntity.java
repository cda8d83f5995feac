/*
 * Snowball-based projectile that each tick registers with NpcJutsuCasting.trackProjectile, is
 * discarded once f_19797_ reaches 60 where f_46443_ is false, and spawns trail particles where it
 * is true. A hit where f_46443_ is false runs detonate, which at most once triggers
 * WindReleaseJutsus.rasenshurikenImpact for a living owner, sends entity event 3 and discards the
 * projectile.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Rasenshuriken projectile: flies without gravity, expires after a short lifetime and detonates
 * on its first block or entity hit.
 */
public class RasenshurikenEntity extends Snowball {
    private static final int MAX_LIFETIME_TICKS = 60;

    private boolean impacted;

    public RasenshurikenEntity(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    @Override
    protected float m_7139_() {
        return 0.0F;
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // Living targets are hittable only when the owner is living and WaterReleaseJutsus.enemy
        // accepts the pair; other entities need only pass the inherited check.
        return super.m_5603_(target) && (!(target instanceof LivingEntity living)
                || m_19749_() instanceof LivingEntity owner && WaterReleaseJutsus.enemy(owner, living));
    }

    @Override
    public void m_8119_() {
        NpcJutsuCasting.trackProjectile(this);
        super.m_8119_();
        if (!m_9236_().f_46443_ && f_19797_ >= MAX_LIFETIME_TICKS) {
            m_146870_();
            return;
        }
        if (m_9236_().f_46443_) {
            // Particles get a small velocity opposite the motion, so the trail drifts behind; the
            // first of each four uses a different particle type.
            Vec3 trail = m_20184_().m_82541_().m_82490_(-0.18);
            for (int i = 0; i < 4; i++) {
                double r = 0.35;
                m_9236_().m_7106_(i == 0 ? ParticleTypes.f_123745_ : ParticleTypes.f_123796_,
                        m_20185_() + (f_19796_.m_188500_() - 0.5) * r,
                        m_20186_() + (f_19796_.m_188500_() - 0.5) * r,
                        m_20189_() + (f_19796_.m_188500_() - 0.5) * r,
                        trail.f_82479_, trail.f_82480_, trail.f_82481_);
            }
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!m_9236_().f_46443_) detonate();
    }

    /**
     * Left empty so the inherited entity-hit handling adds nothing; detonate covers entity and
     * block hits alike.
     */
    @Override protected void m_5790_(EntityHitResult result) { /* impact is handled by detonate() */ }

    private void detonate() {
        // Guards against a second impact if another hit arrives before the discard takes effect.
        if (impacted) return;
        impacted = true;
        if (m_19749_() instanceof LivingEntity owner) {
            // The impact point sits 0.05 back along the normalized motion, just behind the contact
            // position.
            WindReleaseJutsus.rasenshurikenImpact(owner,
                    m_20182_().m_82546_(m_20184_().m_82541_().m_82490_(0.05)), false);
        }
        m_9236_().m_7605_(this, (byte) 3);
        m_146870_();
    }
}
