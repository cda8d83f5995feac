/*
 * A light snowball projectile that lives at most 20 ticks and leaves a particle trail on the
 * client. When it hits an entity other than its owner, the server deals 4 damage and pushes that
 * entity along the flight direction. Any impact, block or entity, emits a burst of particles on
 * the server and discards the projectile.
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

public final class VacuumWaveEntity extends Snowball {
    private static final int MAX_LIFETIME_TICKS = 20;
    private static final float DAMAGE = 4.0f;
    private static final double KNOCKBACK = 0.38;

    public VacuumWaveEntity(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    @Override
    protected float m_7139_() {
        return 0.0f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Expiry is decided on the server only, and the projectile is removed without the impact
        // particles.
        if (!this.m_9236_().f_46443_ && this.f_19797_ >= MAX_LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }
        if (this.m_9236_().f_46443_ && !this.m_213877_()) {
            // Trail particles drift against the flight direction at 0.05 speed. Every third tick a
            // second particle type is added at the same spot.
            Vec3 backwards = this.m_20184_().m_82541_().m_82490_(-0.05);
            this.m_9236_().m_7106_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_(),
                this.m_20189_(), backwards.f_82479_, backwards.f_82480_, backwards.f_82481_);
            if (this.f_19797_ % 3 == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_(),
                    this.m_20189_(), backwards.f_82479_, backwards.f_82480_, backwards.f_82481_);
            }
        }
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        Entity owner = this.m_19749_();
        if (this.m_9236_().f_46443_ || target == owner) {
            return;
        }
        // Resetting this counter before applying damage lets consecutive waves land even when the
        // target was hurt moments earlier.
        target.f_19802_ = 0;
        // Knockback is applied only when the damage call reports success.
        if (target.m_6469_(this.m_269291_().m_269390_(this, owner), DAMAGE)) {
            Vec3 direction = this.m_20184_();
            if (direction.m_82556_() > 1.0E-4) {
                // The push is 0.38 along the unit flight direction plus 0.04 upward. A level shot
                // adds 0.38 horizontally and 0.04 vertically to the target's velocity.
                Vec3 impulse = direction.m_82541_().m_82490_(KNOCKBACK);
                target.m_20256_(target.m_20184_().m_82520_(impulse.f_82479_,
                    impulse.f_82480_ + 0.04, impulse.f_82481_));
                target.f_19864_ = true;
            }
        }
    }

    @Override
    protected void m_6532_(HitResult hit) {
        // The base handler runs first so an entity hit is processed before the projectile is
        // discarded.
        super.m_6532_(hit);
        if (!this.m_9236_().f_46443_) {
            ((ServerLevel)this.m_9236_()).m_8767_(ParticleTypes.f_123759_, this.m_20185_(),
                this.m_20186_(), this.m_20189_(), 12, 0.35, 0.35, 0.35, 0.1);
            ((ServerLevel)this.m_9236_()).m_8767_(ParticleTypes.f_123796_, this.m_20185_(),
                this.m_20186_(), this.m_20189_(), 8, 0.25, 0.25, 0.25, 0.08);
            this.m_146870_();
        }
    }
}
