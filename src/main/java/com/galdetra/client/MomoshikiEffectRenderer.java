/*
 * Draws the Momoshiki jutsu effects from quads, tubes, arcs and a sphere provided by
 * JutsuEffectRenderer. render() accepts only the shapes supports() lists and turns the effect's
 * age into a 0..1 progress and a fading alpha. It scales the pose by the effect size and, for
 * every shape except the stone ones, turns the pose to face the effect's direction. It then passes
 * the pose to stone, fire, rasengan, absorb or release, each of which pushes and pops its own
 * entries. FRAMES is the only shared state: a per-shape count of drawn frames, read through
 * frames().
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.JutsuVisuals;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class MomoshikiEffectRenderer {
    /**
     * Colours are 0xRRGGBB with no alpha byte; opacity is passed separately to every drawing call.
     */
    private static final int RED = 0xFF3048;
    private static final int PALE_RED = 0xFFD5CD;
    /**
     * One counter per Shape ordinal, sized from the enum so every shape has a slot.
     */
    private static final long[] FRAMES = new long[JutsuVisuals.Shape.values().length];

    private MomoshikiEffectRenderer() {
    }

    public static boolean supports(JutsuVisuals.Shape shape) {
        return switch (shape) {
            case MOMOSHIKI_STONE_SUMMON, MOMOSHIKI_STONE_IMPACT, MOMOSHIKI_PHEASANT_IGNITION,
                    MOMOSHIKI_PHEASANT_BURST, MOMOSHIKI_RASENGAN_CHARGE, MOMOSHIKI_RASENGAN_BURST,
                    MOMOSHIKI_ABSORB, MOMOSHIKI_RELEASE, MOMOSHIKI_ELEMENTAL_CAST -> true;
            default -> false;
        };
    }

    static long frames(JutsuVisuals.Shape shape) {
        return FRAMES[shape.ordinal()];
    }

    /**
     * Returns false only for shapes this class does not draw. An age outside 0..ticks returns true
     * without drawing or counting a frame.
     */
    public static boolean render(
            PoseStack pose,
            MultiBufferSource buffers,
            JutsuVisuals.Effect effect,
            float age,
            float time
    ) {
        if (!supports(effect.shape())) return false;
        if (age < 0 || age >= effect.ticks()) return true;
        float progress = Math.max(0F, Math.min(1F, age / Math.max(1, effect.ticks())));
        // The first factor fades from 235 toward 0, and the second ramps from 0.25 to 1 by
        // progress 0.09375. At progress 0 the alpha is 58, at 0.1 it is 235*0.886 = 208, and at
        // 0.5 it is about 105.
        int alpha = (int) (235D * Math.pow(1F - progress, 1.15D) * Math.min(1D, 0.25D + progress * 8F));
        // Falls back from the from-to vector to the effect's own direction and then to +Z, so
        // orient never gets a zero vector.
        Vec3 direction = effect.to().m_82546_(effect.from());
        if (direction.m_82556_() < 1.0E-8D) direction = effect.direction();
        if (direction.m_82556_() < 1.0E-8D) direction = new Vec3(0, 0, 1);

        // The pop sits in finally so the pose stack stays balanced even if a builder throws.
        pose.m_85836_();
        try {
            // Size is floored at 0.05 so a zero or negative size cannot collapse or mirror the
            // geometry.
            float size = Math.max(0.05F, effect.size());
            pose.m_85841_(size, size, size);
            switch (effect.shape()) {
                case MOMOSHIKI_STONE_SUMMON -> stone(pose, buffers, progress, time, alpha, false);
                case MOMOSHIKI_STONE_IMPACT -> stone(pose, buffers, progress, time, alpha, true);
                case MOMOSHIKI_PHEASANT_IGNITION -> {
                    orient(pose, direction);
                    fire(pose, buffers, progress, time, alpha, false);
                }
                case MOMOSHIKI_PHEASANT_BURST -> {
                    orient(pose, direction);
                    fire(pose, buffers, progress, time, alpha, true);
                }
                case MOMOSHIKI_RASENGAN_CHARGE -> {
                    orient(pose, direction);
                    rasengan(pose, buffers, progress, time, alpha, false);
                }
                case MOMOSHIKI_RASENGAN_BURST -> {
                    orient(pose, direction);
                    rasengan(pose, buffers, progress, time, alpha, true);
                }
                case MOMOSHIKI_ABSORB -> {
                    orient(pose, direction);
                    // The pose is already scaled by size, so the distance is divided by it to get
                    // local units, then clamped to 0.4..2.2. For example, distance 1 at size 2
                    // gives 0.5.
                    absorb(pose, buffers, progress, time, alpha, Math.min(2.2D, Math.max(0.4D, direction.m_82553_() / size)));
                }
                case MOMOSHIKI_RELEASE -> {
                    orient(pose, direction);
                    release(pose, buffers, progress, time, alpha, RED);
                }
                case MOMOSHIKI_ELEMENTAL_CAST -> {
                    orient(pose, direction);
                    release(pose, buffers, progress, time, alpha, effect.color());
                }
                default -> {
                }
            }
            // Counted only after a frame's geometry is emitted.
            FRAMES[effect.shape().ordinal()]++;
        } finally {
            pose.m_85849_();
        }
        return true;
    }

    /**
     * Yaws about Y by atan2(x, z), then pitches about X by minus the elevation, which turns local
     * +Z onto direction. For example, (1, 0, 0) gives a yaw of π/2 and no pitch.
     */
    private static void orient(PoseStack pose, Vec3 direction) {
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(direction.f_82479_, direction.f_82481_)));
        pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan2(direction.f_82480_, direction.m_165924_())));
    }

    /**
     * Shards sit on a ring that widens with progress and rise then fall back, since sin(p*π) is 0
     * at both ends. They spin in alternating directions and shrink to 40% by p=1. Impact uses
     * more, wider and higher shards than summon.
     */
    private static void stone(PoseStack pose, MultiBufferSource buffers, float p, float time, int alpha, boolean impact) {
        VertexConsumer rock = buffers.m_6299_(JutsuSurfaceRenderType.SURFACE);
        int count = impact ? 18 : 14;
        for (int i = 0; i < count; i++) {
            double a = i * 2.399963229728653D; // sunflower distribution avoids visible spokes
            // i % 5 gives five radius multipliers from 0.55 to 0.95, so neighbouring shards sit at
            // different distances.
            double seed = 0.55D + (i % 5) * 0.10D;
            double radius = (impact ? 0.16D + p * 0.95D : 0.12D + p * 0.70D) * seed;
            double y = impact ? Math.sin(p * Math.PI) * (0.24D + (i % 4) * 0.10D) : Math.sin(p * Math.PI) * (0.12D + (i % 3) * 0.12D);
            pose.m_85836_();
            pose.m_85837_(Math.cos(a) * radius, y - 0.13D, Math.sin(a) * radius);
            pose.m_252781_(Axis.f_252436_.m_252961_((float) a + p * (i % 2 == 0 ? 2.0F : -2.0F)));
            pose.m_252781_(Axis.f_252529_.m_252961_(p * (i % 2 == 0 ? 2.5F : -2.5F)));
            float scale = (0.08F + i % 4 * 0.017F) * (1F - p * 0.6F);
            // Every third shard is stretched to twice its width in height; the rest are stretched
            // to 1.2 times.
            pose.m_85841_(scale, scale * (i % 3 == 0 ? 2F : 1.2F), scale);
            int colour = i % 2 == 0 ? 0xB7ADA2 : 0x91847B;
            shard(rock, pose.m_85850_().m_252922_(), colour, alpha);
            pose.m_85849_();
        }
        VertexConsumer dust = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        pose.m_85836_();
        pose.m_85837_(0D, -0.19D, 0D);
        // arc draws in the XY plane, and this quarter turn about X lays the dust rings flat.
        pose.m_252781_(Axis.f_252529_.m_252977_(90F));
        // The square root makes the rings grow fastest early; impact at p=0.25 gives 0.12 +
        // 0.5*1.12 = 0.68.
        float spread = 0.12F + (float) Math.sqrt(p) * (impact ? 1.12F : 0.85F);
        arc(dust, pose.m_85850_().m_252922_(), Vec3.f_82478_, spread, 0.018F, 0D, Math.PI * 2D, 0xCDC5B8, alpha / 2, 28);
        arc(dust, pose.m_85850_().m_252922_(), Vec3.f_82478_, spread * 0.65D, 0.025F, 0D, Math.PI * 2D, 0xA79A8A, alpha / 3, 24);
        pose.m_85849_();
        // Ten short dust streaks sit around the ring, wobble slightly with time and thin to
        // nothing at p=1.
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI / 5D + Math.sin(time * 0.1D) * 0.1D;
            double r = spread * (0.6D + (i % 3) * 0.14D);
            Vec3 at = new Vec3(Math.cos(a) * r, 0.015D + (i % 3) * 0.025D, Math.sin(a) * r);
            JutsuEffectRenderer.tube(dust, pose.m_85850_().m_252922_(), at.m_82520_(-0.08D, 0D, 0D), at.m_82520_(0.08D, 0.02D, 0D),
                    0.035D * (1F - p), 0xBAAEA0, alpha / 5);
        }
    }

    /**
     * Builds a double pyramid from four ring points joined to an upper and a lower apex. Each quad
     * repeats a vertex, so it collapses to a triangle. Per-face darkening keeps the facets
     * distinct: 0.82 to 1.00 on top and 0.62 to 0.77 below.
     */
    private static void shard(VertexConsumer out, Matrix4f m, int color, int alpha) {
        Vec3 top = new Vec3(0.12D, 1.0D, 0.08D);
        Vec3 bottom = new Vec3(-0.10D, -0.70D, -0.12D);
        Vec3[] edge = {
                new Vec3(0.85D, 0D, 0.12D), new Vec3(0.10D, 0.08D, 0.68D),
                new Vec3(-0.62D, -0.10D, 0.10D), new Vec3(0D, 0.05D, -0.80D)
        };
        for (int i = 0; i < 4; i++) {
            Vec3 a = edge[i];
            Vec3 b = edge[(i + 1) % 4];
            JutsuEffectRenderer.quad(out, m, top, a, b, b, tint(color, 0.82D + i * 0.06D), alpha);
            JutsuEffectRenderer.quad(out, m, b, a, bottom, bottom, tint(color, 0.62D + i * 0.05D), alpha);
        }
    }

    /**
     * Flame feathers radiate from the centre, turn slowly with time and tilt forward along +Z.
     * Burst uses 20 feathers and a spread that opens quickly; ignition uses 12 and grows linearly.
     * Feathers shorten to 45% at p=1.
     */
    private static void fire(PoseStack pose, MultiBufferSource buffers, float p, float time, int alpha, boolean burst) {
        VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        float spread = burst ? 0.22F + (float) Math.sqrt(p) * 0.90F : 0.12F + p * 0.52F;
        int count = burst ? 20 : 12;
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2D / count + time * 0.018D;
            // sin(i*1.7) gives each feather a fixed, uneven forward tilt between -0.45 and 0.45.
            double tilt = Math.sin(i * 1.7D) * 0.45D;
            double distance = spread * (0.55D + (i % 4) * 0.13D);
            Vec3 start = new Vec3(Math.cos(a) * distance, Math.sin(a) * distance, tilt * distance);
            Vec3 heading = new Vec3(Math.cos(a), Math.sin(a), 0.30D + tilt).m_82541_();
            float length = (burst ? 0.50F : 0.42F) * (1F - p * 0.55F);
            flameFeather(out, pose.m_85850_().m_252922_(), start, heading, length, 0.085D * (1D - p * 0.5D), alpha, time * 0.14D + i);
        }
        pose.m_85836_();
        pose.m_252781_(Axis.f_252403_.m_252961_(time * 0.035F));
        arc(out, pose.m_85850_().m_252922_(), Vec3.f_82478_, spread * 0.80D, 0.022D, 0D, Math.PI * 2D, 0xFF6C1E, alpha / 2, 28);
        // The inner ring spans less than a full turn, leaving a gap that spins with the outer
        // ring.
        arc(out, pose.m_85850_().m_252922_(), Vec3.f_82478_, spread * 0.53D, 0.014D, 0.40D, 5.183627878423159D, 0xFFD86F, alpha / 2, 24);
        pose.m_85849_();
        // Sparks use the same sunflower spacing as the stone shards, with the radius growing per
        // spark so they spiral outward.
        for (int i = 0; i < 12; i++) {
            double a = i * 2.399963229728653D;
            double r = spread * (0.55D + i * 0.045D);
            Vec3 at = new Vec3(Math.cos(a) * r, Math.sin(a) * r, 0.25D * Math.sin(i + time * 0.08D));
            JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), at, at.m_82520_(0.025D, 0.06D * (1F - p), -0.025D), 0.012D,
                    0xFFD45A, alpha);
        }
    }

    private static void flameFeather(VertexConsumer out, Matrix4f m, Vec3 root, Vec3 heading, double length,
                                     double width, int alpha, double phase) {
        // heading is crossed with X instead of Y when it is nearly vertical, because crossing with
        // a near-parallel axis gives an almost zero vector that normalises badly.
        Vec3 across = heading.m_82537_(Math.abs(heading.f_82480_) > 0.9D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 shoulder = root.m_82549_(heading.m_82490_(length * 0.30D));
        Vec3 tip = root.m_82549_(heading.m_82490_(length)).m_82549_(across.m_82490_(Math.sin(phase) * width * 0.4D));
        // Forms a kite from root through a shoulder at 30% of the length to a tip that sways by
        // sin(phase). A wide dim layer, a narrower bright layer and a thin core tube are stacked
        // on it.
        JutsuEffectRenderer.quad(out, m, root, shoulder.m_82549_(across.m_82490_(width)), tip,
                shoulder.m_82546_(across.m_82490_(width)), 0xE8331B, alpha / 2);
        JutsuEffectRenderer.quad(out, m, root, shoulder.m_82549_(across.m_82490_(width * 0.56D)), tip,
                shoulder.m_82546_(across.m_82490_(width * 0.56D)), 0xFF9A2D, alpha);
        JutsuEffectRenderer.tube(out, m, root, tip, 0.009D, 0xFFE597, alpha);
    }

    /**
     * A dark core sphere is wrapped by three tilted orbits, each carrying two incomplete arcs half
     * a turn apart; odd orbits spin the opposite way. Burst adds radial spikes and an equator
     * ring, and charge adds eight inward streaks.
     */
    private static void rasengan(PoseStack pose, MultiBufferSource buffers, float p, float time, int alpha, boolean burst) {
        VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        float radius = burst ? 0.22F + (float) Math.sqrt(p) * 0.82F : 0.25F + p * 0.35F;
        JutsuEffectRenderer.sphere(out, pose.m_85850_().m_252922_(), Vec3.f_82478_, radius * (burst ? 0.37D : 0.55D), 0x590E29, alpha / 2);
        for (int orbit = 0; orbit < 3; orbit++) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(orbit * 61 + 20));
            pose.m_252781_(Axis.f_252529_.m_252977_(orbit * 57 + 22));
            pose.m_252781_(Axis.f_252403_.m_252961_(time * (orbit % 2 == 0 ? 0.20F : -0.16F)));
            for (int strand = 0; strand < 2; strand++) {
                double start = strand * Math.PI + orbit * 0.35D;
                arc(out, pose.m_85850_().m_252922_(), Vec3.f_82478_, radius * (1D - strand * 0.08D), 0.012D + strand * 0.009D,
                        start, start + 4.869468613064179D, strand == 0 ? RED : PALE_RED, strand == 0 ? alpha : alpha * 2 / 3, 26);
            }
            pose.m_85849_();
        }
        if (burst) {
            for (int i = 0; i < 18; i++) {
                // z steps evenly from 1-1/18 down to -(1-1/18) while the angle advances by the
                // golden angle. s is the circle radius at that height, so each direction has unit
                // length and the spikes spread evenly over a sphere.
                double z = 1D - 2D * (i + 0.5D) / 18D;
                double angle = i * 2.399963229728653D;
                double s = Math.sqrt(1D - z * z);
                Vec3 direction = new Vec3(Math.cos(angle) * s, Math.sin(angle) * s, z);
                Vec3 start = direction.m_82490_(radius * 0.69D);
                Vec3 end = direction.m_82490_(radius * (1.08D + (i % 3) * 0.055D));
                JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), start, end, 0.012D, RED, alpha * 2 / 3);
                // Every third spike gets a thin bright core.
                if (i % 3 == 0) {
                    JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), start, end, 0.004D, PALE_RED, alpha);
                }
            }
            pose.m_85836_();
            pose.m_252781_(Axis.f_252529_.m_252977_(90F));
            arc(out, pose.m_85850_().m_252922_(), Vec3.f_82478_, radius * 1.07D, 0.025D, 0D, Math.PI * 2D, 0xFF6980, alpha / 2, 32);
            pose.m_85849_();
        } else {
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4D + time * 0.12D;
                // Streak starts sit behind the ball at 1.55 radii, closing to 1.2 at p=1. They end
                // inside at 0.7 radii, half a radian further round, so they curl inward.
                double r = radius * (1.55D - p * 0.35D);
                Vec3 from = new Vec3(Math.cos(a) * r, Math.sin(a) * r, -0.18D);
                Vec3 to = new Vec3(Math.cos(a + 0.5D) * radius * 0.7D, Math.sin(a + 0.5D) * radius * 0.7D, 0D);
                JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), from, to, 0.012D, RED, alpha / 2);
            }
        }
    }

    /**
     * Five strands of 16 tubes follow the funnel out along +Z. Thickness and opacity grow toward
     * the wide end, from a third of alpha at segment 0 to 23/24 at segment 15.
     */
    private static void absorb(PoseStack pose, MultiBufferSource buffers, float p, float time, int alpha, double length) {
        VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        for (int strand = 0; strand < 5; strand++) {
            for (int segment = 0; segment < 16; segment++) {
                double t = segment / 16D;
                double u = (segment + 1) / 16D;
                Vec3 from = funnel(t, strand, time, length);
                Vec3 to = funnel(u, strand, time, length);
                int color = strand % 2 == 0 ? RED : 0xFF936F;
                JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), from, to, 0.008D + 0.008D * t, color,
                        alpha * (segment + 8) / 24);
            }
        }
        // A pale ring pulses at the narrow mouth, slightly in front of the origin.
        arc(out, pose.m_85850_().m_252922_(), new Vec3(0D, 0D, 0.025D), 0.11D + 0.015D * Math.sin(time * 0.5D),
                0.012D, 0D, Math.PI * 2D, PALE_RED, alpha, 24);
        for (int mote = 0; mote < 8; mote++) {
            // fraction keeps the value in [0, 1), so each mote runs from t=1 toward 0 as time
            // grows and then wraps back to the wide end. The offsets of 0.137 per mote stagger
            // them.
            double t = 1D - fraction(time * 0.075D + mote * 0.137D);
            Vec3 at = funnel(t, mote % 5, time, length);
            JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), at, at.m_82520_(0D, 0D, 0.045D), 0.015D * (0.3D + t), 0xFF6C62, alpha);
        }
    }

    /**
     * The radius grows from 0.025 at t=0 to 0.375 at t=1, and z grows from 0 to length. The angle
     * twists once along the strand while the whole funnel turns with time, and strands are 2π/5
     * apart.
     */
    private static Vec3 funnel(double t, int strand, float time, double length) {
        double angle = strand * Math.PI * 2D / 5D + t * Math.PI * 2D - time * 0.24D;
        double radius = 0.025D + Math.pow(t, 1.35D) * 0.35D;
        return new Vec3(Math.cos(angle) * radius, Math.sin(angle) * radius, t * length);
    }

    /**
     * Three rings move out along +Z, each starting later and fading by thirds. Seven strands fan
     * out from near the origin, and a hot core tube shrinks to nothing by p=1.
     */
    private static void release(PoseStack pose, MultiBufferSource buffers, float p, float time, int alpha, int color) {
        VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        // The hot colour is the given colour mixed 67% toward a pale tone.
        int hot = blend(color, 0xFFF0D4, 0.67D);
        for (int ring = 0; ring < 3; ring++) {
            // Each ring waits 0.16 of progress longer; ring 2 stays at radius 0.12 and z 0.10
            // until p passes 0.32.
            double u = Math.max(0D, p - ring * 0.16D);
            double r = 0.12D + u * (0.46D + ring * 0.045D);
            double z = 0.10D + u * (1.25D + ring * 0.13D);
            arc(out, pose.m_85850_().m_252922_(), new Vec3(0D, 0D, z), r, 0.017D - ring * 0.003D, time * 0.08D,
                    time * 0.08D + Math.PI * 2D, ring == 0 ? hot : color, alpha * (3 - ring) / 3, 28);
        }
        for (int strand = 0; strand < 7; strand++) {
            double a = strand * Math.PI * 2D / 7D + time * 0.035D;
            Vec3 tip = new Vec3(Math.cos(a) * (0.11D + p * 0.22D), Math.sin(a) * (0.11D + p * 0.22D), 0.15D + p * 0.85D);
            JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), new Vec3(0D, 0D, 0.025D), tip, 0.012D, color,
                    alpha * 2 / 3);
        }
        JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), new Vec3(0D, 0D, 0.02D),
                new Vec3(0D, 0D, 0.28D * (1F - p)), 0.018D, hot, alpha);
    }

    /**
     * Approximates a flat ring sector in the XY plane with segments quads spanning radius±width,
     * so width is half the ring's thickness. Alpha is clamped to 0..255.
     */
    private static void arc(VertexConsumer out, Matrix4f m, Vec3 center, double radius, double width, double start,
                            double end, int color, int alpha, int segments) {
        for (int i = 0; i < segments; i++) {
            double a = start + (end - start) * i / segments;
            double b = start + (end - start) * (i + 1) / segments;
            JutsuEffectRenderer.quad(out, m,
                    center.m_82520_(Math.cos(a) * (radius - width), Math.sin(a) * (radius - width), 0D),
                    center.m_82520_(Math.cos(a) * (radius + width), Math.sin(a) * (radius + width), 0D),
                    center.m_82520_(Math.cos(b) * (radius + width), Math.sin(b) * (radius + width), 0D),
                    center.m_82520_(Math.cos(b) * (radius - width), Math.sin(b) * (radius - width), 0D),
                    color, Math.max(0, Math.min(255, alpha)));
        }
    }

    /**
     * Mixes each RGB channel linearly and drops any alpha byte. For example, blend(0xFF0000,
     * 0x0000FF, 0.5) gives 0x7F007F, since each channel is truncated.
     */
    private static int blend(int from, int to, double amount) {
        return (int) ((from >> 16 & 0xFF) * (1D - amount) + (to >> 16 & 0xFF) * amount) << 16
                | (int) ((from >> 8 & 0xFF) * (1D - amount) + (to >> 8 & 0xFF) * amount) << 8
                | (int) ((from & 0xFF) * (1D - amount) + (to & 0xFF) * amount);
    }

    /**
     * Blending from black scales brightness by factor, clamped to 0..1.
     */
    private static int tint(int color, double factor) {
        return blend(0, color, Math.max(0D, Math.min(1D, factor)));
    }

    /**
     * Fractional part in [0, 1), also for negatives: -0.25 gives 0.75.
     */
    private static double fraction(double value) {
        return value - Math.floor(value);
    }

}
