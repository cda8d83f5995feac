/*
 * Draws the JutsuVisuals shapes whose names start with MEISUI_ out of tubes, ellipsoid blobs and
 * quads in three palette colours. renderEffect is the entry point. Tendril and current effects
 * become a wobbling tube path from the effect's start to its end. Every other Meisui shape is
 * scaled by the effect size, and waves are also turned, before it goes to model with its age-based
 * progress. model builds each shape from the helix, ring and blob helpers, and all drawing goes
 * through JutsuEffectRenderer with the pose matrix current at each call.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.JutsuVisuals;

import net.minecraft.world.phys.Vec3;

/** Shared renderer for the Meisui shapes. */
public final class MeisuiRenderer {
    /**
     * These colours carry no alpha; every draw call passes its own opacity separately.
     */
    private static final int DARK = 0x031323;
    private static final int BLUE = 0x08344C;
    private static final int CYAN = 0x29DCE8;

    private MeisuiRenderer() {
    }

    /**
     * Matches by name prefix, so any shape constant named MEISUI_ counts as supported even if
     * model has no case for it; such shapes draw nothing.
     */
    public static boolean supports(JutsuVisuals.Shape shape) {
        return shape.name().startsWith("MEISUI_");
    }

    /**
     * Returns false without drawing for non-Meisui shapes and true otherwise. age divided by
     * effect.ticks() becomes the progress passed to model, while time only drives the animated
     * phases.
     */
    public static boolean renderEffect(PoseStack pose, VertexConsumer out, JutsuVisuals.Effect effect,
                                       float age, float time) {
        if (!supports(effect.shape())) {
            return false;
        }
        if (effect.shape() == JutsuVisuals.Shape.MEISUI_TENDRIL
                || effect.shape() == JutsuVisuals.Shape.MEISUI_CURRENT) {
            // Points are built relative to the effect's start: the path runs from the zero vector
            // to delta, the offset from from to to.
            Vec3 delta = effect.to().m_82546_(effect.from());
            Vec3 previous = Vec3.f_82478_;
            // Builds an orthonormal frame around the path. A zero-length path falls back to +Z as
            // forward, and a vertical path, whose cross product with world up vanishes, falls back
            // to +X as side, so normalizing never divides by zero.
            Vec3 forward = delta.m_82556_() < 1.0e-10 ? new Vec3(0, 0, 1) : delta.m_82541_();
            Vec3 side = forward.m_82537_(new Vec3(0, 1, 0));
            side = side.m_82556_() < 1.0e-10 ? new Vec3(1, 0, 0) : side.m_82541_();
            Vec3 up = side.m_82537_(forward).m_82541_();
            boolean currentForm = effect.shape() == JutsuVisuals.Shape.MEISUI_CURRENT;
            // The path has twenty segments. The wobble envelope sin(progress·π)·0.3 is zero at
            // both ends, so the first segment starts at the origin and the last ends exactly at
            // delta; the envelope peaks at 0.3 at step 10.
            for (int step = 1; step <= 20; step++) {
                double progress = step / 20.0;
                double wobble = Math.sin(progress * Math.PI) * 0.3;
                Vec3 current = delta.m_82490_(progress)
                        .m_82549_(side.m_82490_(Math.sin(progress * 12.0 - time * 0.13) * wobble))
                        .m_82549_(up.m_82490_(Math.cos(progress * 10.0 - time * 0.13) * wobble));
                // Tendrils taper from size down to 0.35·size at the end, and currents keep a
                // constant 0.7·size. For size 1, a tendril's radius at step 10 is 1 − 0.5·0.65 =
                // 0.675.
                double radius = effect.size() * (currentForm ? 0.7 : 1.0 - progress * 0.65);
                tube(pose, out, previous, current, radius, DARK, 220);
                // A cyan ridge is raised 0.6 radius along up, with a width floor of 0.006 so the
                // thin tendril tip keeps a visible line.
                tube(pose, out, previous.m_82549_(up.m_82490_(radius * 0.6)),
                        current.m_82549_(up.m_82490_(radius * 0.6)), Math.max(0.006, radius * 0.12),
                        CYAN, currentForm ? 235 : 210);
                // Currents add a narrower blue core on steps 3, 6, …, 18, which is six of the
                // twenty segments.
                if (currentForm && step % 3 == 0) {
                    tube(pose, out, previous, current, radius * 0.22, BLUE, 190);
                }
                // Carrying the endpoint forward keeps the segments joined without gaps.
                previous = current;
            }
            if (currentForm) {
                for (int dust = 0; dust < 4; dust++) {
                    // Four dots sit a quarter of the path apart and advance 0.075 of the path per
                    // time unit, wrapping at the end, so each loops about every 13.3 time units.
                    // They sway only sideways, with no time shift in their phase.
                    double progress = (time * 0.075 + dust * 0.25) % 1.0;
                    Vec3 point = delta.m_82490_(progress).m_82549_(side.m_82490_(
                            Math.sin(progress * 12.0) * effect.size() * 0.4));
                    blob(pose, out, point, 0.07F, 0.07F, 0.07F, CYAN, 220);
                }
            }
            return true;
        }
        if (effect.shape() == JutsuVisuals.Shape.MEISUI_WAVE) {
            // Only waves are turned, by the heading angle atan2 of the direction's first and third
            // components.
            pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(
                    effect.direction().f_82479_, effect.direction().f_82481_)));
        }
        // The rotation and scale go onto the caller's pose without push/pop, so they stay in
        // effect after return. For example, age 10 of 40 ticks gives progress 0.25.
        pose.m_85841_(effect.size(), effect.size(), effect.size());
        model(pose, out, effect.shape(), 220, time, age / effect.ticks());
        return true;
    }

    /**
     * Passing the pose's current matrix makes the tube pick up whatever transforms are active at
     * the call.
     */
    private static void tube(PoseStack pose, VertexConsumer out, Vec3 from, Vec3 to, double radius,
                             int color, int alpha) {
        JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), from, to, radius, color, alpha);
    }

    /**
     * Draws a unit sphere scaled per axis, which gives an ellipsoid with half-extents sx, sy and
     * sz around center. Push/pop keeps the translate and scale from leaking into later draws.
     */
    private static void blob(PoseStack pose, VertexConsumer out, Vec3 center, float sx, float sy,
                             float sz, int color, int alpha) {
        pose.m_85836_();
        pose.m_85837_(center.f_82479_, center.f_82480_, center.f_82481_);
        pose.m_85841_(sx, sy, sz);
        JutsuEffectRenderer.sphere(out, pose.m_85850_().m_252922_(), Vec3.f_82478_, 1.0, color, alpha);
        pose.m_85849_();
    }

    /**
     * Each strand is a 32-segment polyline rising from −height/2 to +height/2 while sweeping turns
     * full turns. Strands are offset by 2π/strands, and the whole helix spins at −0.045 rad per
     * time unit. Its radius breathes between 0.86 and 0.98 of radius. previous is reset for each
     * strand, so no segment bridges two strands.
     */
    private static void helix(PoseStack pose, VertexConsumer out, double radius, double height,
                              double turns, float time, int strands, double width) {
        for (int strand = 0; strand < strands; strand++) {
            Vec3 previous = null;
            for (int step = 0; step <= 32; step++) {
                double progress = step / 32.0;
                double angle = progress * Math.PI * 2 * turns + strand * Math.PI * 2 / strands
                        - time * 0.045;
                double breathing = radius * (0.92 + 0.06 * Math.sin(angle * 3 + time * 0.035));
                Vec3 next = new Vec3(Math.cos(angle) * breathing, (progress - 0.5) * height,
                        Math.sin(angle) * breathing);
                if (previous != null) {
                    tube(pose, out, previous, next, width, DARK, 225);
                    // A thin cyan highlight runs 0.018 above each segment at 18% of the main
                    // width.
                    tube(pose, out, previous.m_82520_(0, 0.018, 0), next.m_82520_(0, 0.018, 0),
                            width * 0.18, CYAN, 200);
                }
                previous = next;
            }
        }
    }

    /** Draws the model of a Meisui shape; progress drives the spread of the burst and mist forms. */
    public static void model(PoseStack pose, VertexConsumer out, JutsuVisuals.Shape shape,
                             int alpha, float time, float progress) {
        // When called from renderEffect, the pose is already scaled by the effect size.
        switch (shape) {
            case MEISUI_COAT -> {
                helix(pose, out, 0.85, 3.2, 1.5, time, 3, 0.11);
                // Five dark embers orbit at radius 0.9, spaced 2.4 rad apart. They climb 0.015 per
                // time unit and, for non-negative time, wrap through y in [−1.5, 1.5), which keeps
                // them inside the 3.2-tall helix.
                for (int ember = 0; ember < 5; ember++) {
                    double orbitAngle = ember * 2.4 + time * 0.02;
                    blob(pose, out, new Vec3(Math.cos(orbitAngle) * 0.9,
                            (time * 0.015 + ember * 0.31) % 3.0 - 1.5, Math.sin(orbitAngle) * 0.9),
                            0.055F, 0.09F, 0.055F, DARK, 210);
                }
            }
            case MEISUI_SPHERE -> {
                // The translucent body is drawn at alpha 105. A second two-strand helix is turned
                // 90 degrees and shifted by 30 time units so the two cages don't line up, and
                // push/pop confines that rotation to it.
                blob(pose, out, Vec3.f_82478_, 1, 1, 1, DARK, 105);
                helix(pose, out, 0.94, 1.5, 1, time, 3, 0.035);
                pose.m_85836_();
                pose.m_252781_(Axis.f_252529_.m_252977_(90));
                helix(pose, out, 0.94, 1.5, 1, time + 30, 2, 0.028);
                pose.m_85849_();
            }
            case MEISUI_POOL, MEISUI_VORTEX, MEISUI_COLUMN, MEISUI_COLLAPSE -> {
                // Starts with a flat disk (y scale 0.025), then adds five ripple rings at radii
                // 0.18 to 0.90. Each ring's angles span exactly 2π (32·π/16), so the ring closes
                // on itself. Rings alternate cyan on even and blue on odd indices, and each ring's
                // start angle is shifted by its index.
                blob(pose, out, new Vec3(0, 0.015, 0), 1, 0.025F, 1, DARK, 230);
                for (int ripple = 1; ripple <= 5; ripple++) {
                    double distance = ripple * 0.18;
                    Vec3 previous = null;
                    for (int step = 0; step <= 32; step++) {
                        double angle = step * Math.PI / 16 + time * 0.025 + ripple;
                        Vec3 next = new Vec3(Math.cos(angle) * distance,
                                0.04 + Math.sin(angle * 3 + time * 0.05) * 0.012,
                                Math.sin(angle) * distance);
                        if (previous != null) {
                            tube(pose, out, previous, next, 0.012, ripple % 2 == 0 ? CYAN : BLUE, 210);
                        }
                        previous = next;
                    }
                }
                // Vortex, column and collapse add a four-strand helix lifted by half its height so
                // its base rests on the pool. Vortex is 0.35 tall and the others 1.45, and
                // collapse is narrower at radius 0.5 instead of 0.75.
                if (shape != JutsuVisuals.Shape.MEISUI_POOL) {
                    double height = shape == JutsuVisuals.Shape.MEISUI_VORTEX ? 0.35 : 1.45;
                    pose.m_85836_();
                    pose.m_85837_(0, height / 2, 0);
                    helix(pose, out, shape == JutsuVisuals.Shape.MEISUI_COLLAPSE ? 0.5 : 0.75,
                            height, 2.5, time, 4, 0.07);
                    pose.m_85849_();
                }
            }
            case MEISUI_WAVE -> {
                Vec3 previousCrest = null;
                Vec3 previousBase = null;
                // Twelve slices spread x evenly over [−1, 1]. Crest height 0.3 + 0.15·cos(2x) is
                // 0.45 in the middle and about 0.24 at the edges.
                for (int position = 0; position < 12; position++) {
                    double x = (position / 11.0 - 0.5) * 2.0;
                    double height = 0.3 + 0.15 * Math.cos(x * 2);
                    Vec3 base = new Vec3(x, 0.02, -0.25);
                    Vec3 crest = new Vec3(x, height, 0.04);
                    Vec3 front = new Vec3(x, height * 0.9, 0.28);
                    // Each slice gets a back-to-crest tube, a crest-to-front overhang and a cyan
                    // line along the top.
                    tube(pose, out, base, crest, 0.13, DARK, 235);
                    tube(pose, out, crest, front, 0.12, DARK, 235);
                    tube(pose, out, crest.m_82520_(0, 0.09, 0), front.m_82520_(0, 0.09, 0), 0.018, CYAN, 210);
                    // From the second slice on, a quad fills the sheet between the previous and
                    // current base-to-crest edges, alternating dark and blue. A foam line tops it
                    // except at slices 3, 6 and 9.
                    if (previousCrest != null) {
                        JutsuEffectRenderer.quad(out, pose.m_85850_().m_252922_(), previousBase, base, crest,
                                previousCrest, position % 2 == 0 ? DARK : BLUE, 210);
                        if (position % 3 != 0) {
                            tube(pose, out, previousCrest.m_82520_(0, 0.075, 0), crest.m_82520_(0, 0.075, 0),
                                    0.012, 0x8CDDE4, 185);
                        }
                    }
                    previousBase = base;
                    previousCrest = crest;
                }
            }
            case MEISUI_BURST, MEISUI_MIST -> {
                // Sixteen blobs are spaced 2.4 rad apart. Their distance grows from 0.25 to 1.55
                // for burst and 0.95 for mist at progress 1, and they rise 0.4 over the same span.
                for (int vessel = 0; vessel < 16; vessel++) {
                    double angle = vessel * 2.4;
                    double distance = 0.25 + progress * (shape == JutsuVisuals.Shape.MEISUI_BURST ? 1.3 : 0.7);
                    Vec3 position = new Vec3(Math.cos(angle) * distance,
                            Math.sin(vessel * 1.7) * distance + progress * 0.4,
                            Math.sin(angle) * distance);
                    // Alpha starts at 70% of the given alpha and fades to zero at progress 1: with
                    // alpha 220, progress 0 gives 154 and progress 0.5 gives 77. Every fourth blob
                    // is blue.
                    blob(pose, out, position, 0.12F, 0.08F, 0.12F, vessel % 4 == 0 ? BLUE : DARK,
                            (int) (alpha * (1 - progress) * 0.7));
                }
            }
            // renderEffect returns before reaching model for these shapes. Drawn through model
            // directly, each shows as one thin single-strand helix.
            case MEISUI_TENDRIL, MEISUI_CURRENT -> helix(pose, out, 0.15, 2, 1, time, 1, 0.04);
            // Meisui shapes without a case draw nothing.
            default -> {
            }
        }
    }
}
