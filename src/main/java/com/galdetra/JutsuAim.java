package com.galdetra;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Aiming helpers for where a jutsu lands, and the visual for a missed cast. */
public final class JutsuAim {
    private JutsuAim() {}

    /**
     * Where the jutsu lands: the block the caster is looking at within range,
     * else the end of the range in front of them.
     */
    public static Vec3 point(LivingEntity caster, double range) {
        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        // A negative range is clamped to 0, which makes reach the eye position itself.
        Vec3 reach = eye.m_82549_(look.m_82490_(Math.max(0.0, range)));
        // Only block collision shapes stop the ray; fluids and entities do not.
        BlockHitResult terrain = caster.m_9236_().m_45547_(new ClipContext(eye, reach,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Any hit other than MISS uses the hit location, backed off by 0.05 times the look vector.
        if (terrain.m_6662_() != HitResult.Type.MISS) {
            // Pull the point slightly back toward the caster so it sits in front of the surface.
            return terrain.m_82450_().m_82546_(look.m_82490_(0.05));
        }
        // Nothing was hit: the full reach.
        return reach;
    }

    /** The center of the target's bounding box, or the aimed point when there is no target. */
    public static Vec3 targetOrPoint(LivingEntity caster, LivingEntity target, double range) {
        // A null target falls back to the aimed point.
        return target == null ? point(caster, range) : target.m_20191_().m_82399_();
    }

    /** The target's feet, or the aimed point when there is no target. */
    public static Vec3 feetOrPoint(LivingEntity caster, LivingEntity target, double range) {
        return target == null ? point(caster, range) : target.m_20182_();
    }

    /**
     * Rotates a vector by the rotation that turns one direction into another.
     * Returns it unchanged if either direction is near zero.
     */
    static Vec3 rotate(Vec3 v, Vec3 from, Vec3 to) {
        // Squared lengths under 1e-8 (lengths under 1e-4) are rejected before normalize divides by
        // them.
        if (from.m_82556_() < 1.0e-8 || to.m_82556_() < 1.0e-8) return v;
        Quaternionf q = new Quaternionf().rotationTo(
                from.m_252839_().normalize(), to.m_252839_().normalize());
        // The rotation is computed in float, so the result loses double precision.
        Vector3f w = q.transform(v.m_252839_());
        return new Vec3(w.x, w.y, w.z);
    }

    /** A missed cast: a line from just below the caster's eyes out to the point. Server side only. */
    public static void miss(LivingEntity caster, Vec3 reach, int color) {
        // Does nothing when the level's client flag is set. The line starts 0.3 below eye height.
        if (caster.m_9236_().f_46443_) return;
        JutsuVisuals.handCast(caster, false);
        JutsuVisuals.send(caster, JutsuVisuals.Shape.LINE,
                caster.m_146892_().m_82520_(0.0, -0.3, 0.0), reach, color,
                0.05, 8);
    }
}
