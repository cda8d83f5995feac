/*
 * Resolves clay-explosion hits. burst draws the flash, gathers living entities in a cube around
 * the center, then damages and knocks back those inside the true radius that have an unblocked
 * block path from the center. clear is the shared line-of-sight test, which stepsOnMine also uses
 * to decide whether an entity set off a mine.
 */
package com.galdetra;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared collision and force rules for Bakuton clay explosions.
 */
public final class BakutonEffects {
    private BakutonEffects() {}

    /**
     * Ray-casts from start to end against block collision shapes, ignoring fluids; any block hit
     * stops the effect, so only a MISS counts as clear.
     */
    static boolean clear(LivingEntity owner, Vec3 start, Vec3 end) {
        BlockHitResult hit = owner.m_9236_().m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                owner));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    static void burst(
            LivingEntity owner,
            Vec3 center,
            double radius,
            float peakDamage,
            String series) {
        burst(owner, center, radius, peakDamage, series, entity -> CanonExpansionEvents.enemy(owner, entity));
    }

    static void burst(
            LivingEntity owner,
            Vec3 center,
            double radius,
            float peakDamage,
            String series,
            Predicate<LivingEntity> filter) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        flash(owner, center, radius);
        // The query box is a cube of half-width radius, so its corners reach past the sphere; the
        // distance check below trims them, measuring from each target's bounding-box center.
        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                new AABB(center, center).m_82400_(radius),
                filter);
        for (LivingEntity target : targets) {
            Vec3 mass = target.m_20191_().m_82399_();
            double distance = mass.m_82554_(center);
            if (distance > radius || !clear(owner, center, mass)) {
                continue;
            }
            // Damage and knockback fall linearly from 1.0 at the center to 0.45 at the edge; for
            // radius 4 and distance 2, falloff is 1 - 0.55 * 2 / 4 = 0.725.
            float falloff = (float) (1.0 - (0.55 * distance / radius));
            DamageSource source = JutsuDamage.typed(
                    owner.m_269291_().m_269036_(owner, owner),
                    AbilityVisualProfile.Family.EXPLOSION);
            // Knockback follows only when the hurt call reports the damage was taken, so blocked
            // hits do not push.
            if (target.m_6469_(source, JutsuMastery.strength(owner, "chakra", series, peakDamage * falloff))) {
                // Horizontal unit direction away from the center; the vertical part is zeroed, so
                // lift comes only from the fixed 0.25 * falloff added below.
                Vec3 away = target.m_20182_().m_82546_(center).m_82542_(1.0, 0.0, 1.0).m_82541_();
                target.m_20256_(target.m_20184_()
                        .m_82549_(away.m_82490_(0.9 * falloff))
                        .m_82520_(0.0, 0.25 * falloff, 0.0));
                target.f_19864_ = true;
            }
        }
    }

    static void flash(LivingEntity owner, Vec3 center, double radius) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        int color = 0xFFE5A8;
        JutsuVisuals.send(owner, JutsuVisuals.Shape.CLAY_BLAST, center, center, color, radius, 12);
        level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_, center.f_82481_,
                1, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_, center.f_82481_,
                16, radius * 0.20, radius * 0.15, radius * 0.20, 0.04);
        // Blasts over radius 5 play at a deeper pitch.
        level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1.4F, radius > 5.0 ? 0.65F : 1.1F);
    }

    /**
     * Fires for an enemy on the ground whose feet are within 0.45 blocks of the mine's height,
     * whose slightly inflated box holds a point 0.15 above the mine, and who is reachable by a
     * clear line from just above the mine.
     */
    static boolean stepsOnMine(LivingEntity owner, LivingEntity target, Vec3 mine) {
        return CanonExpansionEvents.enemy(owner, target)
                && target.m_20096_()
                && Math.abs(target.m_20186_() - mine.f_82480_) < 0.45
                && target.m_20191_().m_82377_(0.15, 0.10, 0.15)
                .m_82390_(mine.m_82520_(0.0, 0.15, 0.0))
                && clear(owner, mine.m_82520_(0.0, 0.2, 0.0), target.m_20191_().m_82399_());
    }
}
