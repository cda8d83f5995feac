/*
 * Gravity-free palm projectile that lives at most 12 ticks and, on hitting something other than
 * its owner, deals 6 damage and adds an impulse of 2 away from the caster. While flying, the
 * server draws the palm-burst shape along each step and clients leave a particle trail behind it.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** A short-lived air palm projectile that damages and knocks back what it hits. */
public class AirPalmEntity extends Snowball {
    private static final int MAX_LIFETIME_TICKS = 12;
    private static final float DAMAGE = 6.0F;
    private static final double KNOCKBACK_STRENGTH = 2.0D;

    public AirPalmEntity(EntityType<? extends Snowball> type, Level level) {
        super((EntityType) type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Lifetime is enforced on the server only; at 12 ticks the projectile is removed whether
        // or not it hit.
        if (!this.m_9236_().f_46443_ && this.f_19797_ >= MAX_LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }

        if (!this.m_9236_().f_46443_ && !this.m_213877_() && this.m_19749_() instanceof LivingEntity caster) {
            // The hand-cast visual plays once, on the first tick.
            if (this.f_19797_ == 1) {
                JutsuVisuals.handCast(caster, false);
            }
            Vec3 velocity = this.m_20184_();
            // The shape spans last tick's position (current minus velocity) to the current one and
            // is skipped when the projectile is nearly still.
            if (velocity.m_82556_() > 1.0E-6D) {
                JutsuVisuals.projectile(caster, JutsuVisuals.Shape.BYAKUGAN_PALM_BURST,
                        this.m_20182_().m_82546_(velocity), this.m_20182_(),
                        0xDCF5FF, 1.0, this.m_19879_());
            }
        }

        if (this.m_9236_().f_46443_ && !this.m_213877_()) {
            Vec3 velocity = this.m_20184_();
            // Trail particles drift backwards at 0.08 of the unit direction; a near-still
            // projectile gets zero drift instead of normalising a tiny vector.
            Vec3 trailVelocity = velocity.m_82556_() > 0.001D ? velocity.m_82541_().m_82490_(-0.08D) : Vec3.f_82478_;
            this.m_9236_().m_7106_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_(),
                    this.m_20189_(), trailVelocity.f_82479_, trailVelocity.f_82480_, trailVelocity.f_82481_);
            if (this.f_19797_ % 2 == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_(),
                        this.m_20189_(), trailVelocity.f_82479_, trailVelocity.f_82480_, trailVelocity.f_82481_);
            }
        }
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // A mob caster's palm passes through living things that are not its enemies; player
        // casters and non-living targets keep the base rule.
        return super.m_5603_(target) && (!(this.m_19749_() instanceof Mob caster) || !(target instanceof LivingEntity living)
                || WaterReleaseJutsus.enemy(caster, living));
    }

    @Override
    protected float m_7139_() {
        // Zero gravity keeps the palm on a straight line.
        return 0.0F;
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity entity = hit.m_82443_();
        Entity owner = this.m_19749_();
        if (!this.m_9236_().f_46443_ && entity != owner) {
            if (entity.m_6469_(this.m_269291_().m_269390_(this, owner), DAMAGE)) {
                if (owner instanceof LivingEntity caster && entity instanceof LivingEntity living) {
                    ByakuganEvents.palmStrikeVisual(caster, living, this.f_19797_);
                }
                // Knockback runs from the owner's box centre, or the projectile when ownerless, to
                // the target's centre; coinciding centres fall back to the palm's motion, and if
                // that is also near zero there is no push.
                Vec3 away = entity.m_20191_().m_82399_()
                        .m_82546_(owner != null ? owner.m_20191_().m_82399_() : this.m_20182_());
                if (away.m_82556_() < 1.0E-4D) {
                    away = this.m_20184_();
                }
                if (away.m_82556_() > 1.0E-4D) {
                    // The impulse adds to current motion, and the hurt flag makes the new velocity
                    // sync to clients.
                    Vec3 impulse = away.m_82541_().m_82490_(KNOCKBACK_STRENGTH);
                    entity.m_20256_(entity.m_20184_().m_82549_(impulse));
                    entity.f_19864_ = true;
                }
            }
        }
    }
}
