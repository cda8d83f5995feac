/*
 * Snowball-based projectile that deals 5 damage to an entity it hits, pushes it along the bullet's
 * own velocity, and is removed on impact or after 25 ticks, with particles along its path and a
 * burst where it lands.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Blunt water projectile whose knockback follows its current velocity. */
public class WaterBulletEntity extends Snowball {
    private static final int MAX_LIFETIME_TICKS = 25;
    private static final float DAMAGE = 5.0F;
    private static final double KNOCKBACK = 0.65;

    public WaterBulletEntity(EntityType<? extends Snowball> type, Level level) { super(type, level); }

    @Override protected float m_7139_() { return 0.0F; }

    @Override public void m_8119_() {
        // Let NpcJutsuCasting track this projectile before it moves.
        NpcJutsuCasting.trackProjectile(this);
        super.m_8119_();
        // Lifetime removal happens where f_46443_ is false; the other side only spawns trail
        // particles, adding a second kind on even ticks.
        if (!m_9236_().f_46443_ && f_19797_ >= MAX_LIFETIME_TICKS) m_146870_();
        else if (m_9236_().f_46443_ && !m_213877_()) {
            m_9236_().m_7106_(ParticleTypes.f_123769_, m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
            if (f_19797_ % 2 == 0) m_9236_().m_7106_(ParticleTypes.f_123803_, m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
        }
    }

    @Override protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_(), owner = m_19749_();
        // Skips the owner; knockback follows only if the damage call returns true.
        if (!m_9236_().f_46443_ && target != owner && target.m_6469_(m_269291_().m_269390_(this, owner), DAMAGE)) {
            Vec3 direction = m_20184_();
            // The length check avoids normalizing a near-zero velocity; at speed 1 along x the
            // push is (0.65, 0.08, 0).
            if (direction.m_82556_() > 1.0E-4) {
                Vec3 push = direction.m_82541_().m_82490_(KNOCKBACK);
                target.m_20256_(target.m_20184_().m_82520_(push.f_82479_, push.f_82480_ + 0.08, push.f_82481_));
                target.f_19864_ = true;
            }
        }
    }

    @Override protected void m_6532_(HitResult hit) { super.m_6532_(hit);
        // After the parent's handling, spawns an 18-particle burst and removes the bullet, where
        // f_46443_ is false.
        if (!m_9236_().f_46443_) { ((ServerLevel)m_9236_()).m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_(), m_20189_(), 18, 0.3, 0.3, 0.3, 0.18); m_146870_(); }
    }
}
