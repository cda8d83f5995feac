/*
 * Draws a server-side particle beam from a giant summoned toad toward its target, and on a damage
 * pulse hurts whatever it strikes first. The beam aims at the center of the target's box and is
 * capped at 24 blocks. It is cut short at the first solid block, then again at the nearest living
 * entity whose slightly inflated box it crosses, so the entity struck can differ from the target.
 */
package com.galdetra;


import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ToadOilStream {
    /**
     * Dust particle drawn along every beam, at scale 1.8.
     */
    private final static DustParticleOptions OIL = new DustParticleOptions(new Vector3f(0.23f, 0.16f, 0.05f), 1.8f);

    private ToadOilStream() {
    }

    public static void emit(SummonedToadEntity toad, LivingEntity target, boolean damagePulse) {
        // 576 is 24 squared, which matches the 24-block cap on the beam's length further down.
        if (!(toad.m_9236_() instanceof ServerLevel level) || !toad.isGiant() || !toad.m_6084_()
                || !target.m_6084_() || !toad.m_6779_(target) || toad.m_20280_(target) > 576D) return;
        Vec3 start = toad.m_20182_().m_82520_(0D, toad.m_20206_() * 0.4D, 0D);
        Vec3 toward = target.m_20191_().m_82399_().m_82546_(start);
        // The beam overshoots the target's center by half a block, capped at 24: a target 10
        // blocks away gives a 10.5-block beam.
        Vec3 end = start.m_82549_(toward.m_82541_().m_82490_(Math.min(24D, toward.m_82553_() + 0.5D)));
        BlockHitResult wall = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, toad));
        if (wall.m_6662_() == HitResult.Type.BLOCK) end = wall.m_82450_();
        LivingEntity hit = null;
        // Starts at the squared length of the beam, so only an entity reached before the end point
        // can win.
        double nearest = start.m_82557_(end);
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class,
                new AABB(start, end).m_82400_(0.3D), e -> e != toad && e.m_6084_() && !e.m_5833_())) {
            AABB box = candidate.m_20191_().m_82400_(0.2D);
            // An entity whose box already contains the start point counts at distance zero.
            Vec3 point = box.m_82390_(start) ? start : box.m_82371_(start, end).orElse(null);
            if (point != null && start.m_82557_(point) < nearest) {
                hit = candidate;
                nearest = start.m_82557_(point);
            }
        }
        if (hit != null) end = start.m_82549_(toward.m_82541_().m_82490_(Math.sqrt(nearest)));
        // Five points per block: a 3-block beam gives 15 steps and 16 points, since both ends are
        // drawn.
        int steps = Math.max(1, (int) Math.ceil(start.m_82554_(end) * 5D));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = start.m_165921_(end, (double) i / steps);
            level.m_8767_(OIL, point.f_82479_, point.f_82480_, point.f_82481_, 2,
                    0.1D, 0.1D, 0.1D, 0D);
        }
        // Attackability is checked again because the struck entity need not be the target that was
        // vetted at the top.
        if (damagePulse && hit != null && toad.m_6779_(hit)) {
            hit.m_6469_(toad.m_269291_().m_269333_(toad), 1f);
            hit.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0));
        }
    }
}
