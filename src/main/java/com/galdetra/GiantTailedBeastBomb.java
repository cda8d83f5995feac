/*
 * Decides whether a bomb projectile has finished its flight, and makes the blast when it hits an
 * enemy. checkImpact ends the bomb with no blast if its owner is not a living LivingEntity or a
 * RashomonBarrier lies on its next step. Otherwise it sweeps a 1.85-radius sphere along the bomb's
 * motion for an enemy of the owner, and a hit calls detonate at the impact point. detonate damages
 * and pushes every enemy within 12 blocks that has no block between it and the centre, then plays
 * particles and a sound.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class GiantTailedBeastBomb {
    private GiantTailedBeastBomb() {
    }

    static boolean checkImpact(CanonJutsuProjectileEntity bomb) {
        if (!(bomb.m_19749_() instanceof LivingEntity owner) || !owner.m_6084_()) {
            bomb.m_146870_();
            return true;
        }
        Vec3 start = bomb.m_20182_();
        Vec3 end = start.m_82549_(bomb.m_20184_());
        // The same radius is used for the barrier test and the enemy sweep, so a barrier catches
        // the bomb on exactly the path it would use to hit an enemy.
        double radius = 1.85F;
        // A barrier in the path swallows the bomb without a detonation.
        if (RashomonBarrier.hit(bomb.m_9236_(), start, end, radius) != null) {
            bomb.m_146870_();
            return true;
        }
        HitResult hit = ProjectileVisualBounds.sweepSphere(bomb, start, radius,
                candidate -> candidate instanceof LivingEntity entity && CanonJutsuEvents.enemy(owner, entity));
        // A miss returns false, which leaves the bomb alive for the next check; every true return
        // has already called m_146870_ on it.
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return false;
        }
        Vec3 impact = hit.m_82450_();
        detonate(bomb, owner, impact);
        bomb.m_146870_();
        return true;
    }

    static void detonate(CanonJutsuProjectileEntity bomb, LivingEntity owner, Vec3 center) {
        // Damage and effects only run on the server side; on a client level detonate does nothing.
        if (!(bomb.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        double victimRadius = 12.0D;
        for (LivingEntity victim : level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(victimRadius), entity -> CanonJutsuEvents.enemy(owner, entity))) {
            double distance = Math.sqrt(victim.m_20238_(center));
            // The entity query uses a cube inflated by 12, so its corners reach up to about 20.8
            // blocks away; this check trims the hits to a true 12-block sphere.
            if (distance > victimRadius) {
                continue;
            }
            HitResult cover = level.m_45547_(new ClipContext(center, victim.m_146892_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bomb));
            // Any block collider on the ray from the centre to the victim's m_146892_ point
            // shields it fully, while fluids never block.
            if (cover.m_6662_() != HitResult.Type.MISS) {
                continue;
            }
            // Falloff divides by 18, not the 12-block radius, so damage never reaches zero: 72 at
            // the centre, 48 at 6 blocks, 24 at the 12-block edge.
            float damage = (float) (72.0D * (1.0D - distance / 18.0D));
            victim.m_6469_(bomb.m_269291_().m_269390_(bomb, owner), damage);
            Vec3 knockback = victim.m_20182_().m_82546_(center).m_82541_().m_82490_(2.5D);
            // Only the horizontal part of the 2.5-long push away from the centre is used; the
            // vertical lift is always 0.7.
            victim.m_5997_(knockback.f_82479_, 0.7D, knockback.f_82481_);
            victim.f_19864_ = true;
        }
        level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_,
                8, 3.0D, 3.0D, 3.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123799_, center.f_82479_, center.f_82480_, center.f_82481_,
                160, 4.0D, 4.0D, 4.0D, 0.2D);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11913_,
                SoundSource.HOSTILE, 5.0F, 0.5F);
    }
}
