/*
 * Jutsu helpers for a beam attack and a projectile-reflecting barrier, plus small utilities for
 * block ray checks, ground snapping and a timed wet state. Both the beam and the barrier take a
 * tick age from their caller and use it to decide which ticks draw visuals, play sound or deal
 * damage. soak and wet share one persistent-data key that holds an expiry game time.
 */
package com.galdetra;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class LavaReleaseJutsus {
    private LavaReleaseJutsus() {}

    /**
     * Key holding the game time until which soak keeps an entity counted as wet.
     */
    private static final String WATER_SOAK = "galdetra:water_soaked_until";

    /**
     * The stream grows 1.4 blocks per tick of age up to 14, so age 5 reaches 7 blocks and age 10
     * or later reaches the full 14.
     */
    static void meltingApparition(LivingEntity caster, Vec3 direction, int age) {
        if (!(caster.m_9236_() instanceof ServerLevel level) || !caster.m_6084_() || caster.m_20069_()) return;
        Vec3 aim = direction.m_82541_();
        Vec3 mouth = caster.m_146892_().m_82520_(0, -0.12, 0);
        double range = Math.min(14.0, age * 1.4);
        // The endpoint stops at the first block collider along the aim, ignoring fluids, so a wall
        // shortens both the drawn stream and its hit area.
        Vec3 end = caster.m_9236_().m_45547_(new ClipContext(mouth, mouth.m_82549_(aim.m_82490_(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_82450_();
        double length = mouth.m_82554_(end);
        // Width grows with the real length: a full 14-block stream gives 0.18 + 14 × 0.085 = 1.37.
        double radius = 0.18 + length * 0.085;
        JutsuVisuals.send(caster, JutsuVisuals.Shape.ACID_STREAM, mouth, end, 0xC8B17E, radius, 2);
        // Particles only on even ages: a few at a random point along the stream and a spread at
        // the end sized to the radius.
        if (age % 2 == 0) {
            Vec3 sample = mouth.m_165921_(end, caster.m_217043_().m_188500_());
            level.m_8767_(ParticleTypes.f_123762_, sample.f_82479_, sample.f_82480_, sample.f_82481_, 3, 0.15, 0.15, 0.15, 0.01);
            level.m_8767_(ParticleTypes.f_123762_, end.f_82479_, end.f_82480_, end.f_82481_, 4, radius * 0.5, radius * 0.5, radius * 0.5, 0);
        }
        if (age % 10 == 1) level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12032_, SoundSource.PLAYERS, 0.6f, 0.7f);
        // Damage runs only on ages divisible by 10, so a target inside the stream takes at most
        // one hit per ten ticks.
        if (age % 10 != 0) return;
        // The inflated box is only a coarse prefilter; each candidate must also touch the exact
        // stream shape and have no block between the mouth and its centre.
        for (LivingEntity target : caster.m_9236_().m_6443_(LivingEntity.class, new AABB(mouth, end).m_82400_(radius + 0.12), enemy -> WaterReleaseJutsus.enemy(caster, enemy) && !TenTailsMadaraEntity.blocksNinjutsu(enemy, caster))) {
            Vec3 center = target.m_20191_().m_82399_();
            if (!ElementalVisualBounds.intersectsAcidStream(target.m_20191_(), mouth, end, radius, level.m_46467_())) continue;
            if (caster.m_9236_().m_45547_(new ClipContext(mouth, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_6662_() != HitResult.Type.MISS) continue;
            // Both effects apply only when the 4 damage actually lands, not when the hit is
            // refused.
            if (target.m_6469_(caster.m_269291_().m_269104_(caster, caster), 4.0f)) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 60, 0));
            }
        }
    }

    /**
     * True when the segment from a to b meets no block collider; fluids never block it.
     */
    static boolean clear(LivingEntity caster, Vec3 a, Vec3 b) {
        return caster.m_9236_().m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_6662_() == HitResult.Type.MISS;
    }
    /**
     * Casts from 0.15 above the point down to depth below it and returns the hit lifted by 0.04,
     * or null when nothing is hit or the hit face is not an upward one.
     */
    static Vec3 ground(LivingEntity caster, Vec3 point, double depth) {
        BlockHitResult hit = caster.m_9236_().m_45547_(new ClipContext(point.m_82520_(0, 0.15, 0), point.m_82520_(0, -depth, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82434_() == Direction.UP ? hit.m_82450_().m_82520_(0, 0.04, 0) : null;
    }

    /**
     * Writes an expiry 60 game ticks ahead, so repeated calls extend the wet time rather than
     * stack it.
     */
    static void soak(LivingEntity target) { target.getPersistentData().m_128356_(WATER_SOAK, target.m_9236_().m_46467_() + 60); }
    /**
     * An entity with no stored key reads 0, so it counts as wet only through the m_20071_ check.
     */
    static boolean wet(LivingEntity target) {
        return target.m_20071_() || target.getPersistentData().m_128454_(WATER_SOAK) > target.m_9236_().m_46467_();
    }

    static void rubberWall(LivingEntity caster, Vec3 center, Vec3 look, int age) {
        // Only the horizontal part of the look is used, so the wall normal is always horizontal.
        Vec3 normal = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        // snap the wall normal to the nearest horizontal axis
        normal = Math.abs(normal.f_82479_) > Math.abs(normal.f_82481_) ? new Vec3(Math.signum(normal.f_82479_), 0, 0) : new Vec3(0, 0, Math.signum(normal.f_82481_));
        // The barrier visual is resent every four ticks, at ages 1, 5, 9 and so on.
        if (age % 4 == 1) JutsuVisuals.send(caster, JutsuVisuals.Shape.RUBBER_BARRIER, center, center.m_82549_(normal), 0xB36A3B, 2.5, 5);
        AABB area = new AABB(center, center).m_82377_(3, 2.5, 3);
        for (Projectile projectile : caster.m_9236_().m_6443_(Projectile.class, area, projectile -> projectile.m_19749_() != caster)) {
            // Projectiles from living non-enemies pass through; those with no living owner are
            // still reflected.
            if (projectile.m_19749_() instanceof LivingEntity owner && !WaterReleaseJutsus.enemy(caster, owner)) continue;
            Vec3 relative = projectile.m_20182_().m_82546_(center), velocity = projectile.m_20184_();
            // signed is the projectile's distance from the wall plane and speed its velocity along
            // the normal; opposite signs mean it is closing in.
            double signed = relative.m_82526_(normal), speed = velocity.m_82526_(normal);
            // Lateral offset along the wall face, taken from the horizontal cross product with the
            // unit normal.
            double right = Math.abs(relative.f_82479_ * normal.f_82481_ - relative.f_82481_ * normal.f_82479_);
            // bounce projectiles that are inside the wall and heading into it
            if (right <= 2.7 && Math.abs(relative.f_82480_) <= 2.2 && Math.abs(signed) <= Math.abs(speed) + 0.8 && signed * speed < 0 && clear(caster, projectile.m_20182_(), projectile.m_20182_().m_82549_(velocity.m_82490_(0.1)))) {
                // Mirrors the velocity across the plane with v − 2(v·n)n and keeps 35%: velocity
                // (0,0,−2) against normal (0,0,1) becomes (0,0,2), then (0,0,0.7).
                projectile.m_20256_(velocity.m_82546_(normal.m_82490_(2 * speed)).m_82490_(0.35));
                projectile.f_19864_ = true;
            }
        }
    }
}
