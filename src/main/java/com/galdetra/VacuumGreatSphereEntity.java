/*
 * A snowball-based projectile that flies for at most 24 ticks and swirls particles around itself
 * on the client. On the server, any impact explodes it. An entity hit first deals 16 damage and
 * records that entity in directTarget. The impact handler then moves the projectile to the hit
 * point and calls detonate. That call damages and launches enemy living entities within 5 blocks
 * that have a clear line of sight, but skips burst damage for directTarget so it isn't hit twice.
 * The impacted flag limits the explosion to once.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class VacuumGreatSphereEntity extends Snowball {
    /**
     * When the server reaches this tick count the projectile is discarded without detonating, so a
     * miss produces no burst.
     */
    private static final int MAX_LIFETIME_TICKS = 24;
    private static final double IMPACT_RADIUS = 5.0;
    private static final float DIRECT_DAMAGE = 16.0f;
    /**
     * Burst damage scales between 30% and 100% of this value by distance, so it ranges from 3 to
     * 10.
     */
    private static final float BURST_DAMAGE = 10.0f;

    private boolean impacted;
    private Entity directTarget;

    public VacuumGreatSphereEntity(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    @Override
    protected float m_7139_() {
        return 0.0f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // This server-side expiry returns before the particle code, which only runs on the client.
        if (!this.m_9236_().f_46443_ && this.f_19797_ >= MAX_LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }
        // The orbit particles are drawn only on the client (f_46443_ set) and only while the
        // projectile has not been removed.
        if (!this.m_9236_().f_46443_ || this.m_213877_()) {
            return;
        }

        // The phase advances 0.62 rad per tick and the eight points sit 45° apart on a 0.82 ring.
        // The 1.35 factor on the vertical sine makes them bob up to ±0.55 out of step with the
        // ring. At tick 0, i=2 gives angle π/2, so x≈0, z=0.82 and y=sin(2.12)*0.55≈0.47.
        double phase = this.f_19797_ * 0.62;
        for (int i = 0; i < 8; i++) {
            double angle = phase + (Math.PI * 2.0 * i / 8.0);
            double radius = 0.82;
            double x = Math.cos(angle) * radius;
            double y = Math.sin(angle * 1.35) * 0.55;
            double z = Math.sin(angle) * radius;
            // Points 0, 3 and 6 use the first particle type and the rest use the second. Each
            // point's velocity is derived from its own x and z offset.
            this.m_9236_().m_7106_(i % 3 == 0 ? ParticleTypes.f_123759_ : ParticleTypes.f_123796_,
                this.m_20185_() + x, this.m_20186_() + y, this.m_20189_() + z,
                -z * 0.06, x * 0.025, x * 0.06);
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        Entity target = result.m_82443_();
        // The owner can't be hit by its own sphere, and damage is applied only on the server.
        if (this.m_9236_().f_46443_ || target == this.m_19749_()) {
            return;
        }
        // This is remembered so detonate, which runs after this handler within the same impact,
        // skips burst damage for this entity and it is damaged only once.
        this.directTarget = target;
        target.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), DIRECT_DAMAGE);
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // A living target is hittable only if the owner isn't living or WaterReleaseJutsus.enemy
        // counts it as an enemy, so the sphere passes through allies.
        return super.m_5603_(target)
            && (!(target instanceof LivingEntity living)
                || !(this.m_19749_() instanceof LivingEntity owner)
                || WaterReleaseJutsus.enemy(owner, living));
    }

    @Override
    protected void m_6532_(HitResult result) {
        if (!this.m_9236_().f_46443_) {
            // The projectile moves to the exact hit location first, so the burst is centred on the
            // impact point rather than the last tick position.
            this.m_146884_(result.m_82450_());
        }
        // The base handler runs before detonate so that an entity hit has already set
        // directTarget.
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) {
            this.detonate();
        }
    }

    private void detonate() {
        // The flag keeps a second impact from triggering another burst.
        if (this.impacted) {
            return;
        }
        this.impacted = true;
        Entity owner = this.m_19749_();
        // The cube query is only a coarse prefilter. It excludes dead entities, the owner and,
        // when the owner is living, non-enemies.
        for (LivingEntity target : this.m_9236_().m_6443_(LivingEntity.class,
            new AABB(this.m_20182_(), this.m_20182_()).m_82400_(IMPACT_RADIUS),
            entity -> entity.m_6084_() && entity != owner
                && (!(owner instanceof LivingEntity caster)
                    || WaterReleaseJutsus.enemy(caster, entity)))) {
            // The cube's corners are trimmed by the sphere test. A block collider anywhere on the
            // ray from the centre to the target's box centre shields that target completely.
            if (!AbilityCollision.intersectsSphere(target.m_20191_(), this.m_20182_(), IMPACT_RADIUS)
                || this.m_9236_().m_45547_(new ClipContext(this.m_20182_(), target.m_20191_()
                    .m_82399_(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
                continue;
            }
            // Distance is measured to the nearest point of the target's box and capped at 5. At 2
            // blocks, falloff is 0.6, damage is 10*(0.30+0.42)=7.2 and knockback is
            // 0.80+1.08=1.88. At 5 blocks the values are 3 and 0.8.
            double distance = Math.min(IMPACT_RADIUS,
                Math.sqrt(target.m_20191_().m_272282_(this.m_20182_())));
            double falloff = 1.0 - distance / IMPACT_RADIUS;
            if (target != this.directTarget) {
                float damage = (float)(BURST_DAMAGE * (0.30 + falloff * 0.70));
                target.m_6469_(this.m_269291_().m_269390_(this, owner), damage);
            }

            Vec3 away = target.m_20191_().m_82399_().m_82546_(this.m_20182_());
            // If the target's centre sits on the impact point there is no direction, so the
            // projectile's velocity is used instead. If that is also near zero, knockback is
            // skipped.
            if (away.m_82556_() < 1.0E-4) {
                away = this.m_20184_();
            }
            if (away.m_82556_() > 1.0E-4) {
                double strength = 0.80 + 1.80 * falloff;
                Vec3 impulse = away.m_82541_().m_82490_(strength);
                // The vertical push is raised by 0.32 and kept at least 0.28, so every launched
                // target is lifted.
                target.m_20256_(target.m_20184_().m_82520_(impulse.f_82479_,
                    Math.max(0.28, impulse.f_82480_ + 0.32), impulse.f_82481_));
                // This flag marks the target so its changed velocity is sent out.
                target.f_19864_ = true;
            }
        }
        // detonate is only reached from the server branch of the impact handler, so the level is a
        // ServerLevel here.
        this.spawnImpactParticles((ServerLevel)this.m_9236_());
        this.m_146870_();
    }

    private void spawnImpactParticles(ServerLevel level) {
        level.m_8767_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
            55, 1.4, 1.4, 1.4, 0.20);
        level.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
            80, 2.0, 2.0, 2.0, 0.25);
        // Each of the 32 calls has a count of 0, so the three values act as a direction rather
        // than a spread. The result is a flat ring pushed outward at speed 1.0.
        for (int i = 0; i < 32; i++) {
            double angle = Math.PI * 2.0 * i / 32.0;
            level.m_8767_(ParticleTypes.f_123796_, this.m_20185_(),
                this.m_20186_() + 0.15, this.m_20189_(),
                0, Math.cos(angle) * 0.75, 0.08, Math.sin(angle) * 0.75, 1.0);
        }
    }
}
