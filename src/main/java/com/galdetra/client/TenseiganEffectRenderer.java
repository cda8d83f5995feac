/*
 * Draws five Tenseigan effect shapes as lines, spheres and quads through the tube, arc, sphere and
 * quad helpers of JutsuEffectRenderer. render derives a progress fraction and a fading alpha from
 * the effect's age. It orients the pose where a shape needs a direction, then hands off to the
 * shape's method. The pressure method is a shell that shrinks or grows with progress. The
 * absorption and golden-wheel shapes stretch from the pose origin along local +z for the length of
 * the from-to delta. The silver wheel has fixed dimensions and gets its size from a scale set in
 * render.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.JutsuVisuals;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Tenseigan visuals: pull/repulse pressure shell, absorption funnel and golden/silver wheels.
 */
public final class TenseiganEffectRenderer {
    private TenseiganEffectRenderer() {
    }

    /**
     * Every shape accepted here has a case in render's switch.
     */
    public static boolean supports(JutsuVisuals.Shape shape) {
        return switch (shape) {
            case TENSEIGAN_PULL, TENSEIGAN_REPULSE, TENSEIGAN_ABSORPTION, GOLDEN_WHEEL,
                 SILVER_WHEEL -> true;
            default -> false;
        };
    }

    public static boolean render(PoseStack pose, VertexConsumer out, JutsuVisuals.Effect effect, float age,
                          float time) {
        if (!supports(effect.shape())) {
            return false;
        }
        // Progress is age over lifetime, clamped to 0..1; a lifetime of zero or less counts as 1.
        double progress = Math.max(0.0, Math.min(1.0,
                age / Math.max(1, effect.ticks())));
        // Alpha holds at 225 until the last three ticks, then falls linearly. With 20 ticks and an
        // age of 18.5, 1.5 ticks remain, so alpha is 225 × 0.5 = 112.
        int alpha = (int) (225.0f * Math.min(1.0f, Math.max(0.0f, effect.ticks() - age) / 3.0f));
        Vec3 delta = effect.to().m_82546_(effect.from());
        pose.m_85836_();
        // The finally block runs m_85849_ even if a shape method throws, so it always pairs with
        // the m_85836_ above.
        try {
            switch (effect.shape()) {
                case TENSEIGAN_PULL, TENSEIGAN_REPULSE ->
                        pressure(pose, out, effect.size(), progress,
                                effect.shape() == JutsuVisuals.Shape.TENSEIGAN_PULL, alpha, time);
                case TENSEIGAN_ABSORPTION -> {
                    // When the endpoints nearly coincide, the delta has no usable direction, so
                    // the effect's own direction aims the shape instead. The drawn length is still
                    // the delta's length.
                    orient(pose, delta.m_82556_() > 1.0e-8 ? delta : effect.direction());
                    absorption(pose.m_85850_().m_252922_(), out, delta.m_82553_(), effect.size(), time, alpha);
                }
                case GOLDEN_WHEEL -> {
                    orient(pose, delta.m_82556_() > 1.0e-8 ? delta : effect.direction());
                    goldenWheel(pose, out, delta.m_82553_(), effect.size(), time, alpha);
                }
                case SILVER_WHEEL -> {
                    orient(pose, effect.direction());
                    // Divides by the fixed silverWheel radius of 1.8, so its outer size tracks
                    // effect.size. A size of 3.6 gives a scale of 2. The floor of 0.05 keeps a
                    // tiny or zero size from collapsing the geometry.
                    double meteorSize = Math.max(0.05, effect.size() / 1.8);
                    pose.m_85841_((float) meteorSize, (float) meteorSize, (float) meteorSize);
                    silverWheel(pose, out, time, alpha);
                }
                default -> {
                }
            }
        } finally {
            pose.m_85849_();
        }
        return true;
    }

    /**
     * Yaw comes from atan2 of the x and z components, and pitch from the vertical component
     * against the horizontal length. Together they turn local +z toward the direction. A near-zero
     * direction leaves the pose unrotated.
     */
    private static void orient(PoseStack pose, Vec3 direction) {
        if (direction.m_82556_() < 1.0e-8) {
            return;
        }
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(direction.f_82479_, direction.f_82481_)));
        pose.m_252781_(Axis.f_252529_.m_252961_(
                (float) -Math.atan2(direction.f_82480_, direction.m_165924_())));
    }

    private static void pressure(PoseStack pose, VertexConsumer out, double maxRadius, double progress,
                                 boolean pull, int alpha, float time) {
        // A pull shrinks from the full radius down to 8% as progress runs to 1, and a repulse
        // grows from 8% to full. With maxRadius 5 and progress 0.5, both give 5 × 0.54 = 2.7.
        double radius = maxRadius * (0.08 + 0.92 * (pull ? 1.0 - progress : progress));
        radius = Math.max(0.05, radius);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Each of six petals, 60° apart, is a meridian traced as 18 tube segments. It weaves
        // slightly in azimuth and is followed by one short radial spoke.
        for (int petal = 0; petal < 6; petal++) {
            double baseAngle = petal * Math.PI / 3.0 + time * 0.006;
            Vec3 previous = null;
            for (int step = 0; step <= 18; step++) {
                double v = step / 18.0;
                double polar = -1.4765485471872026 + v * Math.PI * 0.94;
                double azimuth = baseAngle + Math.sin(v * Math.PI * 2.0) * 0.2;
                Vec3 point = new Vec3(
                        Math.cos(azimuth) * Math.cos(polar) * radius,
                        Math.sin(polar) * radius,
                        Math.sin(azimuth) * Math.cos(polar) * radius);
                // The first point only seeds previous, because a segment needs two ends.
                if (previous != null) {
                    JutsuEffectRenderer.tube(out, matrix, previous, point, radius * 0.004,
                            0xa9fff0, alpha / 2);
                }
                previous = point;
            }
            // Pull spokes lean back by 0.18 rad and sit further inside, from 0.78 to 0.96 of the
            // radius. Repulse spokes lean forward and reach the shell, from 0.88 to 1.0.
            double angle = baseAngle + (pull ? -0.18 : 0.18);
            Vec3 direction = new Vec3(Math.cos(angle), Math.sin(petal * 2.1) * 0.25,
                    Math.sin(angle)).m_82541_();
            double inner = pull ? 0.78 : 0.88;
            double outer = pull ? 0.96 : 1.00;
            JutsuEffectRenderer.tube(out, matrix, direction.m_82490_(radius * inner),
                    direction.m_82490_(radius * outer), radius * 0.008, 0xe9fffb, alpha);
        }
        // Three rings, each turned and tilted differently, carry three arcs of 1.55 rad with gaps
        // between them.
        for (int ring = 0; ring < 3; ring++) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(ring * 60));
            pose.m_252781_(Axis.f_252529_.m_252977_(65 + ring * 35));
            for (int arc = 0; arc < 3; arc++) {
                JutsuEffectRenderer.arc(out, pose.m_85850_().m_252922_(), radius * 0.98,
                        arc * Math.PI * 2.0 / 3.0 + 0.1, arc * Math.PI * 2.0 / 3.0 + 1.65,
                        radius * 0.003, 0x43dccb, alpha / 3);
            }
            pose.m_85849_();
        }
    }

    private static void absorption(Matrix4f matrix, VertexConsumer out, double length,
                                   double enemySize, float time, int alpha) {
        // The cone's base radius follows the target size but is clamped to 0.05..0.70.
        double coneRadius = Math.max(0.05, Math.min(0.70, enemySize));
        for (int strand = 0; strand < 8; strand++) {
            Vec3 previous = null;
            for (int step = 0; step <= 20; step++) {
                double v = step / 20.0;
                // Each of eight strands makes one full turn while its radius tapers to zero at z =
                // length. Even strands are brighter at two thirds of alpha, and odd strands get
                // one third.
                double angle = strand * Math.PI / 4.0 + v * Math.PI * 2.0 - time * 0.11;
                double radius = coneRadius * (1.0 - v) * (0.70 + 0.15 * Math.sin(v * 6.0));
                Vec3 point = new Vec3(Math.cos(angle) * radius, Math.sin(angle) * radius, length * v);
                if (previous != null) {
                    JutsuEffectRenderer.tube(out, matrix, previous, point,
                            0.006 + (1.0 - v) * 0.005,
                            strand % 2 == 0 ? 0xa0fff0 : 0x38bfc8,
                            alpha * (strand % 2 == 0 ? 2 : 1) / 3);
                }
                previous = point;
            }
        }
        for (int mote = 0; mote < 9; mote++) {
            // Nine motes slide from the base to the tip and wrap around. They shrink in orbit
            // radius and in size as v grows.
            double v = (time * 0.045 + mote / 9.0) % 1.0;
            double angle = mote * 2.399963 + v * 4.0;
            double radius = coneRadius * (1.0 - v) * 0.65;
            Vec3 at = new Vec3(Math.cos(angle) * radius, Math.sin(angle) * radius, length * v);
            JutsuEffectRenderer.sphere(out, matrix, at, 0.018 + 0.022 * (1.0 - v),
                    0xd8ffef, alpha);
        }
    }


    /**
     * Builds a beam of length toTarget along local +z with a sphere at each end. Four translucent
     * planes sit 45° apart at 0.94 of the radius, with a core tube and six thin ridges at 0.76
     * that sway slightly with time. A size of 0.01 or less is floored to 0.01.
     */
    public static void goldenWheel(PoseStack pose, VertexConsumer out, double toTarget,
                            double size, float time, int alpha) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        double radius = Math.max(0.01, size);

        for (int plane = 0; plane < 4; plane++) {
            double angle = plane * Math.PI / 4.0;
            Vec3 side = new Vec3(Math.cos(angle) * radius * 0.94,
                    Math.sin(angle) * radius * 0.94,
                    0.0);
            JutsuEffectRenderer.quad(out, matrix, side.m_82490_(-1.0), side,
                    side.m_82520_(0.0, 0.0, toTarget),
                    side.m_82490_(-1.0).m_82520_(0.0, 0.0, toTarget),
                    plane % 2 == 0 ? 0xffd648 : 0xfff0a0,
                    alpha / (plane % 2 == 0 ? 2 : 4));
        }
        JutsuEffectRenderer.tube(out, matrix, Vec3.f_82478_, new Vec3(0.0, 0.0, toTarget),
                radius * 0.16, 0xffffd7, alpha);

        JutsuEffectRenderer.sphere(out, matrix, Vec3.f_82478_, radius,
                0xffc92e, alpha / 3);
        JutsuEffectRenderer.sphere(out, matrix, new Vec3(0.0, 0.0, toTarget), radius,
                0xfff0a2, alpha / 2);
        for (int ridge = 0; ridge < 6; ridge++) {
            double angle = ridge * Math.PI / 3.0 + Math.sin(time * 0.035) * 0.07;
            Vec3 side = new Vec3(Math.cos(angle) * radius * 0.76,
                    Math.sin(angle) * radius * 0.76,
                    0.0);
            JutsuEffectRenderer.tube(out, matrix, side, side.m_82520_(0.0, 0.0, toTarget),
                    radius * 0.008, 0xfff5bb, alpha / 2);
        }
    }

    /**
     * Draws in fixed local units, with radius 1.8 and z from -1.388 to 1.388; the caller's scale
     * sets the world size.
     */
    public static void silverWheel(PoseStack pose, VertexConsumer out, float time, int alpha) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        double radius = 1.80;
        double length = 1.388;

        for (int strand = 0; strand < 14; strand++) {
            Vec3 previous = null;
            for (int step = 0; step <= 28; step++) {
                double v = step / 28.0;
                double angle = strand * Math.PI * 2.0 / 14.0 + v * Math.PI * 2.30 - time * 0.16;
                // The radius profile starts at 0.24 of the radius at v = 0 and peaks at 0.97 near
                // v ≈ 0.69. It ends around 0.80 at v = 1, since sin(0.72π) ≈ 0.77.
                double r = radius * (0.24 + 0.73 * Math.sin(v * Math.PI * 0.72));
                Vec3 point = new Vec3(Math.cos(angle) * r, Math.sin(angle) * r,
                        -length + v * length * 2.0);
                if (previous != null) {
                    // Strands cycle through three colors by strand % 3, and every third strand
                    // gets double alpha.
                    int color = strand % 3 == 0 ? 0xecfff6
                            : (strand % 3 == 1 ? 0xa2ddd0 : 0x67c9b6);
                    JutsuEffectRenderer.tube(out, matrix, previous, point, 0.009, color,
                            alpha * (strand % 3 == 0 ? 2 : 1) / 3);
                }
                previous = point;
            }
        }

        // Five translucent sheets twist 3π over the length. Each step is a quad between the spiral
        // and a copy pulled in to 91% in x and y, which forms a thin band.
        for (int sheet = 0; sheet < 5; sheet++) {
            for (int step = 0; step < 20; step++) {
                double v0 = step / 20.0;
                double v1 = (step + 1) / 20.0;
                double angle0 = sheet * Math.PI * 2.0 / 5.0 + v0 * Math.PI * 3.0 - time * 0.12;
                double angle1 = sheet * Math.PI * 2.0 / 5.0 + v1 * Math.PI * 3.0 - time * 0.12;
                double radius0 = radius * (0.25 + 0.69 * Math.sin(v0 * Math.PI * 0.72));
                double radius1 = radius * (0.25 + 0.69 * Math.sin(v1 * Math.PI * 0.72));
                double z0 = -length + v0 * length * 2.0;
                double z1 = -length + v1 * length * 2.0;
                Vec3 outer0 = new Vec3(Math.cos(angle0) * radius0, Math.sin(angle0) * radius0, z0);
                Vec3 outer1 = new Vec3(Math.cos(angle1) * radius1, Math.sin(angle1) * radius1, z1);

                JutsuEffectRenderer.quad(out, matrix, outer0,
                        outer0.m_82542_(0.91, 0.91, 1.0),
                        outer1.m_82542_(0.91, 0.91, 1.0),
                        outer1, 0xc1efe0, alpha / 5);
            }
        }
    }
}
