/*
 * Draws a giant toad summoning in two parts. fallingToad moves a GamabuntaEntity model along an
 * effect's height offset, squashing and fading it near the end. landingSeal draws a ring-and-petal
 * seal out of flat quads. SealTerrain samples ground heights once, at fixed angles that match the
 * segments landingSeal draws. Each band can then sit on the local floor, and a band is skipped
 * where no upward-facing block top was found within about a block of the origin. undersideHeight
 * supplies the easing curve for the fall.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.GamabuntaEntity;
import com.galdetra.GiantSummonSize;
import com.galdetra.JutsuVisuals;

import java.util.function.DoubleBinaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ToadSummoningRenderer {
    private ToadSummoningRenderer() {
    }

    /**
     * Holds ground heights relative to the seal origin: 48 on the outer rim and 24 on the inner
     * ring (8 petals times 3 segments). NaN marks a spot with no usable floor.
     */
    public static final class SealTerrain {
        private final double[] rim = new double[48];
        private final double[] inner = new double[24];
        /**
         * With every sample at 0, FLAT draws all bands at origin height whatever the radius.
         */
        public static final SealTerrain FLAT = new SealTerrain(0f, (x, z) -> 0d);

        SealTerrain(float radius, java.util.function.DoubleBinaryOperator height) {
            for (int point = 0; point < rim.length; point++) {
                // The half-step offset samples the middle of each rim segment that landingSeal
                // draws from point to point + 1. Point 0, for example, is sampled at 3.75 degrees
                // within its 0 to 7.5 degree segment.
                double angle = 2d * Math.PI * (point + 0.5d) / rim.length;
                rim[point] = height.applyAsDouble(radius * 0.98d * Math.cos(angle),
                        radius * 0.98d * Math.sin(angle));
            }
            for (int point = 0; point < inner.length; point++) {
                // Integer division point / 3 picks one of 8 petals 45 degrees apart. point % 3 - 1
                // gives -1, 0 or 1 segment widths of 0.56/3 rad, which lands on the middles of the
                // three segments landingSeal draws from center - 0.28 to center + 0.28.
                double angle = (point / 3) * Math.PI / 4d
                        + (point % 3 - 1) * (2d * 0.28d / 3d);
                inner[point] = height.applyAsDouble(radius * 0.82d * Math.cos(angle),
                        radius * 0.82d * Math.sin(angle));
            }
        }

        static SealTerrain at(ClientLevel level, Vec3 origin, float radius) {
            return new SealTerrain(radius, (x, z) -> {
                Vec3 point = origin.m_82520_(x, 0d, z);
                // The ray runs from 1.02 above to 1.02 below the sample point and only hits
                // collision shapes, not fluids. Any result other than an upward-facing block hit
                // becomes NaN.
                BlockHitResult hit = level.m_45547_(new ClipContext(
                        point.m_82520_(0d, 1.02d, 0d), point.m_82520_(0d, -1.02d, 0d),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
                if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82436_()
                        || hit.m_82434_() != Direction.UP) {
                    return Double.NaN;
                }
                double relativeY = hit.m_82450_().f_82480_ - origin.f_82480_;
                // The 1.001 limit keeps hits exactly one block up or down while rejecting the
                // slight reach of the 1.02 ray past that.
                return Math.abs(relativeY) <= 1.001d ? relativeY : Double.NaN;
            });
        }
    }

    /**
     * The descent ratio reaches 1 at 80% of the duration, and the height eases as offset times (1
     * - d squared). For example, offset 12, duration 100 and age 40 give d = 0.5 and height 9.
     * From age 80 on, the height is 0.
     */
    static double undersideHeight(double heightOffset, float age, int duration) {
        double descent = Mth.m_14008_(age / (duration * 0.8), 0d, 1d);
        return heightOffset * (1d - descent * descent);
    }

    static void fallingToad(PoseStack pose, MultiBufferSource buffers, GamabuntaEntity toad,
                            JutsuVisuals.Effect effect, float age, int light) {
        float progress = age / effect.ticks();
        if (progress >= 1f) {
            return;
        }
        double height = undersideHeight(effect.to().f_82480_ - effect.from().f_82480_,
                age, effect.ticks());
        // Between progress 0.8 and about 0.867, vertical scale falls linearly from 1 to 0.83 and
        // then stays squashed.
        float squash = 1f - 0.17f * Mth.m_14036_((progress - 0.8f) * 15f, 0f, 1f);
        // Over the last 8% of progress, fade drops from 1 to 0. It multiplies the scale, so the
        // toad shrinks away rather than turning transparent.
        float fade = 1f - Mth.m_14036_((progress - 0.92f) / 0.08f, 0f, 1f);
        // Converts the effect size into a scale relative to the GAMABUNTA summon width.
        float scale = effect.size() * 2f / GiantSummonSize.Summon.GAMABUNTA.width() * fade;
        // atan2(-x, z) turns the horizontal direction into a yaw in degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-effect.direction().f_82479_,
                effect.direction().f_82481_));
        toad.f_20883_ = yaw;
        toad.f_20884_ = yaw;
        toad.f_20885_ = yaw;
        toad.f_20886_ = yaw;
        toad.f_19797_ = (int) age;
        // The entity position is set to the same height the pose is translated by below.
        toad.m_6034_(effect.from().f_82479_, effect.from().f_82480_ + height,
                effect.from().f_82481_);
        pose.m_85836_();
        pose.m_85837_(0d, height, 0d);
        pose.m_85841_(scale, scale * squash, scale);
        // The fractional part of age is passed as the partial tick, while the whole ticks went
        // into the entity above.
        Minecraft.m_91087_().m_91290_().m_114382_(toad).m_7392_(
                toad, yaw, age - (int) age, pose, buffers, light);
        pose.m_85849_();
    }

    public static void landingSeal(PoseStack pose, VertexConsumer out, float radius,
                                   float progress, SealTerrain terrain) {
        // Nothing is drawn outside progress 0 to 1. Progress exactly 1 is excluded.
        if (progress < 0f || progress >= 1f) {
            return;
        }
        Matrix4f m = pose.m_85850_().m_252922_();
        // impact stays 0 until progress 0.8, then rises to 1 at progress 1.0 while alpha falls
        // from 225 to 0. At progress 0.9, impact is 0.5 and alpha is 112.
        double impact = Mth.m_14036_((progress - 0.8f) * 5f, 0f, 1f);
        int alpha = (int) (225d * (1d - impact));
        // channel swings between 0.925 and 0.995, 2.5 cycles over the whole progress, making the
        // inner ring pulse in and out.
        double channel = 0.96d + 0.035d * Math.cos(progress * Math.PI * 5d);
        // Each rim segment gets a dark outer band and a lighter, narrower band just inside it. The
        // small extra heights keep the later band above the earlier one and both above the sampled
        // floor.
        for (int point = 0; point < terrain.rim.length; point++) {
            double floor = terrain.rim[point];
            if (!Double.isFinite(floor)) {
                continue;
            }
            double a0 = 2d * Math.PI * point / terrain.rim.length;
            double a1 = 2d * Math.PI * (point + 1) / terrain.rim.length;
            band(out, m, a0, a1, radius * 0.956d, radius, floor + 0.028d,
                    0x52382C, alpha);
            band(out, m, a0, a1, radius * 0.95d, radius * 0.968d, floor + 0.033d,
                    0xF5CE78, alpha);
        }
        // The centre square has a fixed 0.15 radius and sits 0.035 above the origin. It does not
        // scale with radius or follow the terrain.
        JutsuEffectRenderer.quadFace(out, m, point(0d, 0.15d, 0.035d), point(Math.PI / 2d, 0.15d, 0.035d),
                point(Math.PI, 0.15d, 0.035d), point(3d * Math.PI / 2d, 0.15d, 0.035d),
                0xF9D995, alpha);
        // A petal's three arc segments each use their own inner sample. The radial spoke and the
        // late raised quad use only the middle sample, so a missing middle floor drops both for
        // that petal.
        for (int petal = 0; petal < 8; petal++) {
            double center = petal * Math.PI / 4d;
            for (int segment = 0; segment < 3; segment++) {
                double floor = terrain.inner[petal * 3 + segment];
                if (Double.isFinite(floor)) {
                    double a0 = center - 0.28d + segment * (2d * 0.28d / 3d);
                    band(out, m, a0, a0 + 2d * 0.28d / 3d, radius * 0.81d * channel,
                            radius * 0.84d * channel, floor + 0.036d, 0xC05536,
                            alpha);
                }
            }
            double floor = terrain.inner[petal * 3 + 1];
            if (!Double.isFinite(floor)) {
                continue;
            }
            band(out, m, center - 0.045d, center + 0.045d, radius * 0.68d * channel,
                    radius * 0.86d * channel, floor + 0.04d, 0xF9D995, alpha);
            if (progress >= 0.8f) {
                // As impact goes from 0 to 1, the quad's radius grows from 0.54r to 0.96r, and its
                // lift peaks at 0.27r halfway through. With r = 4 and impact 0.5, that gives
                // radius 3.0 and lift 1.08.
                double inverted = radius * (0.54d + 0.42d * impact);
                double relief = radius * 0.27d * Math.sin(Math.PI * impact);
                JutsuEffectRenderer.quadFace(out, m, point(center - 0.2d, inverted, floor + 0.04d),
                        point(center, inverted, floor + relief + 0.08d),
                        point(center + 0.2d, inverted, floor + 0.04d),
                        point(center, inverted * 0.94d, floor + 0.03d),
                        0xE2CB9D, alpha);
            }
        }
    }

    /**
     * Turns polar coordinates around the seal centre into a local point, with x from cosine and z
     * from sine.
     */
    private static Vec3 point(double angle, double radius, double y) {
        return new Vec3(radius * Math.cos(angle), y, radius * Math.sin(angle));
    }

    /**
     * Emits one flat annular-sector quad between two angles and two radii, at the given floor
     * height.
     */
    private static void band(com.mojang.blaze3d.vertex.VertexConsumer out, Matrix4f m,
                             double startAngle, double endAngle, double inner, double outer,
                             double floor, int rgb, int alpha) {
        JutsuEffectRenderer.quadFace(out, m, point(startAngle, inner, floor),
                point(startAngle, outer, floor), point(endAngle, outer, floor),
                point(endAngle, inner, floor), rgb, alpha);
    }
}
