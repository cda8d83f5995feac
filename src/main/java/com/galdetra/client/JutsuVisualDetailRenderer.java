/*
 * Builds procedural geometry for animated combat effects by computing vertex positions with
 * trigonometry and passing them to JutsuEffectRenderer's quad, tube, ring, arc and sphere helpers.
 * Each effect method draws one unit-sized shape in the current pose's space, animated by a time
 * value t or a progress value. Shared helpers supply rippling sphere points, polar points, a 0..1
 * clamp and per-channel RGB blending, which the effects use to derive highlight and shadow tints
 * from one base color. Every method that rotates the pose pushes the stack first and pops it
 * before returning or drawing in the unrotated frame.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Detail geometry for the jutsu combat effects. */
public final class JutsuVisualDetailRenderer {
    /**
     * Private and empty, so no instance can be made from outside; every member is static.
     */
    private JutsuVisualDetailRenderer() {
    }

    /**
     * Draws three tiers of blade-like spikes around the vertical axis, with no time input, so the
     * shape is the same every frame. Alpha is folded into the colors by blending them toward
     * black, while the quads always get 255: with alpha 0.5 a channel of 200 becomes 100.
     */
    static void needleJizo(PoseStack p, VertexConsumer c, int color, float alpha) {
        Matrix4f m = p.m_85850_().m_252922_();
        // Shadow and highlight are derived from the undarkened color, so color may only be
        // overwritten after both are computed; moving the next line up would darken them twice.
        int shadow = mix(0x000000, mix(color, 0x45464f, 0.55), alpha);
        int bright = mix(0x000000, mix(color, 0xf5f1e9, 0.62), alpha);
        color = mix(0x000000, color, alpha);
        for (int layer = 0; layer < 3; layer++) {
            // Spike counts per tier are 22, 19 and 16.
            int count = 22 - layer * 3;
            for (int i = 0; i < count; i++) {
                // The layer * 0.45 term shifts each tier by part of a step, so spikes of different
                // tiers interleave instead of lining up.
                double angle = (i + layer * 0.45) * Math.PI * 2.0 / count;
                Vec3 outward = new Vec3(Math.sin(angle), 0.0, Math.cos(angle));
                // (z, 0, -x) is the outward direction turned a quarter turn in the horizontal
                // plane, so the tangent is unit length and perpendicular to it.
                Vec3 tangent = new Vec3(outward.f_82481_, 0.0, -outward.f_82479_);
                // The top layer leaves a gap at the front
                if (outward.f_82481_ > 0.72 && layer == 2) continue;
                // Only spikes facing +z get a nonzero value, up to 1 straight ahead; it lowers the
                // root by up to 0.30 and the middle by up to 0.15.
                double frontness = Math.max(0.0, outward.f_82481_);
                // A fixed per-spike value in [-1, 1] that varies tip reach, height, sideways lean
                // and shade without any random source.
                double wave = Math.sin(i * 2.4 + layer);
                // Roots sit at radius 0.27, 0.175 and 0.08 for the three tiers, so higher tiers
                // start closer to the axis.
                Vec3 base = outward.m_82490_(0.27 - layer * 0.095).m_82520_(0.0, 1.52 + layer * 0.165 - frontness * 0.30, -0.03);
                Vec3 mid = outward.m_82490_(0.54 - layer * 0.095).m_82520_(0.0, 0.97 + layer * 0.32 - frontness * 0.15, -0.06);
                Vec3 tipPos = outward.m_82490_(0.74 + layer * 0.04 + wave * 0.09).m_82549_(tangent.m_82490_(0.07 * wave))
                        .m_82520_(0.0, 0.34 + layer * 0.52 + wave * 0.11, -0.07);
                // Half-widths are 0.110, 0.098 and 0.086; the root uses three quarters of that.
                double width = 0.110 - layer * 0.012;
                Vec3 left = mid.m_82546_(tangent.m_82490_(width));
                Vec3 right = mid.m_82549_(tangent.m_82490_(width));
                Vec3 spine = mid.m_82549_(outward.m_82490_(0.065));
                Vec3 rootLeft = base.m_82546_(tangent.m_82490_(width * 0.75));
                Vec3 rootRight = base.m_82549_(tangent.m_82490_(width * 0.75));

                // The side tint lies between 5% and 31% of the way to the shadow color, following
                // wave.
                int side = mix(color, shadow, 0.18 + 0.13 * wave);
                // Two root faces run from the base to the middle; the next three quads repeat
                // tipPos as a corner, so each collapses to a triangle ending at the tip, the last
                // one underneath in shadow.
                JutsuEffectRenderer.quad(c, m, rootLeft, left, spine, base, side, 255);
                JutsuEffectRenderer.quad(c, m, base, spine, right, rootRight, color, 255);
                JutsuEffectRenderer.quad(c, m, left, tipPos, tipPos, spine, side, 255);
                JutsuEffectRenderer.quad(c, m, spine, tipPos, tipPos, right, bright, 255);
                JutsuEffectRenderer.quad(c, m, left, right, tipPos, tipPos, shadow, 255);
                // The cut starts 34% of the way from the spine toward the right edge and is pushed
                // 0.003 outward so the sliver sits just above the face it is drawn on.
                Vec3 cut = spine.m_165921_(right, 0.34).m_82549_(outward.m_82490_(0.003));
                Vec3 blood = tipPos.m_165921_(mid, 0.14).m_82549_(tangent.m_82490_(0.044 + wave * 0.015));
                JutsuEffectRenderer.quad(c, m, cut.m_82546_(tangent.m_82490_(0.014)), cut, blood, blood, color, 255);
            }
        }
    }

    /**
     * Two nested rippling spheres: the inner one is 48% whitened and takes three quarters of a,
     * the outer one takes a quarter (a = 100 gives 75 and 25). Both radii swell by up to 1.8% with
     * a period of about 78.5 units of t.
     */
    public static void core(PoseStack p, VertexConsumer c, int color, int a, float t) {
        double breath = 1.0 + Math.sin(t * 0.08) * 0.018;
        volume(p, c, 0.29 * breath, mix(color, 0xffffff, 0.48), a * 3 / 4, t, 0.012);
        volume(p, c, 0.43 * breath, color, a / 4, t, 0.016);
    }


    /**
     * Draws a rippling body at half alpha, then a 4 by 6 foam patch 0.5% outside it so the patch
     * lies over the body. The patch covers latitudes 0.18 to 0.78 and longitudes -2.6 to -1.76.
     */
    public static void waterSphere(PoseStack p, VertexConsumer c, float radius, int color, int alpha, float t) {
        int foam = mix(color, 0xecffff, 0.75);
        volume(p, c, radius, color, alpha / 2, t, 0.012);
        Matrix4f mat = p.m_85850_().m_252922_();
        for (int lat = 0; lat < 4; lat++) for (int lon = 0; lon < 6; lon++) {
            double phi0 = 0.18 + lat * 0.15;
            double phi1 = phi0 + 0.15;
            double theta0 = -2.6 + lon * 0.14;
            double theta1 = theta0 + 0.14;
            // Alpha peaks in the middle of the patch and fades toward its borders: alpha 200 at
            // lat 1, lon 2 gives 200 * 0.23 * 0.924 * 0.966, about 41.
            int a = (int) (alpha * 0.23 * Math.sin((lat + 0.5) * Math.PI / 4.0) * Math.sin((lon + 0.5) * Math.PI / 6.0));
            JutsuEffectRenderer.quad(c, mat, surface(radius * 1.005, phi0, theta0, t, 0.012), surface(radius * 1.005, phi0, theta1, t, 0.012), surface(radius * 1.005, phi1, theta1, t, 0.012), surface(radius * 1.005, phi1, theta0, t, 0.012), foam, a);
        }
    }

    /**
     * Covers the whole sphere with 10 latitude bands from -π/2 to π/2 and 20 longitude bands of
     * π/10 each, drawn through the rippling surface function.
     */
    private static void volume(PoseStack p, VertexConsumer c, double radius, int color, int alpha, float t, double amp) {
        Matrix4f mat = p.m_85850_().m_252922_();
        for (int lat = 0; lat < 10; lat++) for (int lon = 0; lon < 20; lon++) {
            double phi0 = lat * Math.PI / 10.0 - Math.PI / 2.0, phi1 = (lat + 1) * Math.PI / 10.0 - Math.PI / 2.0;
            double theta0 = lon * Math.PI / 10.0, theta1 = (lon + 1) * Math.PI / 10.0;
            // Light is judged at each face's center: it grows toward the top and toward the side
            // facing -x, is clamped at zero, and tints a face at most 16% toward the pale color.
            double lighting = Math.max(0.0, Math.sin((phi0 + phi1) / 2.0) * 0.6 - Math.cos((phi0 + phi1) / 2.0) * Math.cos((theta0 + theta1) / 2.0) * 0.4);
            int faceColor = mix(color, 0xebfaff, lighting * 0.16);
            JutsuEffectRenderer.quad(c, mat, surface(radius, phi0, theta0, t, amp), surface(radius, phi0, theta1, t, amp), surface(radius, phi1, theta1, t, amp), surface(radius, phi1, theta0, t, amp), faceColor, alpha);
        }
    }

    /** Point on a sphere whose radius ripples over time by the given amplitude. */
    private static Vec3 surface(double radius, double phi, double theta, float t, double amp) {
        // Both ripple terms are weighted by cos(phi), so they fade out at the poles; amp 0 gives
        // an exact sphere, which shield relies on.
        double r = radius * (1.0 + Math.cos(phi) * amp * Math.sin(theta * 3.0 + t * 0.065) + Math.cos(phi) * Math.cos(phi) * amp * 0.5 * Math.cos(phi * 5.0 - t * 0.045));
        // phi is latitude with y up and theta runs around the y axis.
        return new Vec3(Math.cos(phi) * Math.cos(theta) * r, Math.sin(phi) * r, Math.cos(phi) * Math.sin(theta) * r);
    }


    /**
     * Draws a beam from the origin to end as three nested tubes: a faint outer glow at a quarter
     * of alpha, a body at 34% radius and a bright core at 9.5%. Near-zero lengths return before
     * any drawing.
     */
    static void beam(VertexConsumer c, Matrix4f mat, Vec3 end, float radius, int color, int alpha, float t) {
        double length = end.m_82553_();
        if (length < 1.0e-3) return;
        int bright = mix(color, 0xffffff, 0.58);
        JutsuEffectRenderer.tube(c, mat, Vec3.f_82478_, end, radius, color, alpha / 4);
        JutsuEffectRenderer.tube(c, mat, Vec3.f_82478_, end, radius * 0.34, color, alpha * 3 / 4);
        JutsuEffectRenderer.tube(c, mat, Vec3.f_82478_, end, radius * 0.095, bright, alpha);
        // Beams shorter than 3 units get no travelling pulses.
        if (length < 3.0) return;
        // Dividing by length turns t into a fraction of the beam, so a pulse covers 0.43 units of
        // distance per unit of t whatever the beam length.
        double speed = t * 0.43 / length;
        for (int i = 0; i < 2; i++) {
            // The two pulses run half a beam apart and wrap back to the start.
            double head = (speed + i * 0.5) % 1.0;
            // The trail is 14% of the beam or 1.4 units, whichever is shorter: a 20-unit beam gets
            // a 0.07 fraction.
            double tail = Math.max(0.0, head - Math.min(0.14, 1.4 / length));
            // The sine makes each pulse fade in at the start and out at the end.
            int a = (int) (alpha * Math.sin(Math.PI * head) * 0.7);
            JutsuEffectRenderer.tube(c, mat, end.m_82490_(tail), end.m_82490_(head), radius * 0.48, bright, a);
        }
    }

    /**
     * Draws a twisting, tapering four-sided strip from the origin to end in fixed dark colors.
     * Near-zero lengths return before any drawing.
     */
    static void tendril(VertexConsumer c, Matrix4f mat, Vec3 end, float radius, int alpha, float t) {
        double length = end.m_82553_();
        if (length < 1.0e-3) return;
        Vec3 forward = end.m_82490_(1.0 / length);
        // The reference vector changes when the direction is nearly vertical, so the cross product
        // never degenerates to zero.
        Vec3 axis = forward.m_82537_(Math.abs(forward.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 other = forward.m_82537_(axis);
        // One ring per unit of length, kept between 5 and 18: length 2.3 gives 5, length 30 gives
        // 18.
        int rings = Math.min(18, Math.max(5, (int) Math.ceil(length)));
        for (int side = 0; side < 4; side++) {
            double seed = side * Math.PI / 2.0;
            Vec3 prevA = tendrilEdge(end, axis, other, seed, radius, t, 0), prevB = tendrilEdge(end, axis, other, seed + Math.PI / 2.0, radius, t, 0);
            for (int ring = 1; ring <= rings; ring++) {
                double u = ring / (double) rings;
                Vec3 nextA = tendrilEdge(end, axis, other, seed + Math.PI / 2.0, radius, t, u);
                Vec3 nextB = tendrilEdge(end, axis, other, seed, radius, t, u);
                // Side 0 is lightest and side 1 darker; sides 2 and 3 share the darkest shade.
                int shaded = side == 0 ? 0x3d304b : side == 1 ? 0x231a30 : 0x100e17;
                JutsuEffectRenderer.quad(c, mat, prevA, prevB, nextA, nextB, shaded, alpha);
                // The swap keeps prevA on the seed edge and prevB on the edge a quarter turn
                // further, so each quad's corners go round its face in order.
                prevA = nextB;
                prevB = nextA;
            }
        }
    }

    /**
     * Returns a point a fraction u along the strip, offset in the plane across it. The angle
     * twists 5 radians from root to tip and turns with t. The radius is 0.58 times the given
     * radius at the root, 0.49 at the middle and 0 at the tip, so the strip ends in a point.
     */
    private static Vec3 tendrilEdge(Vec3 end, Vec3 axis, Vec3 other, double seed, float radius, float t, double u) {
        double a = seed + u * 5.0 - t * 0.055;
        double r = radius * (0.58 + 0.40 * Math.sin(u * Math.PI)) * (1.0 - u);
        return end.m_82490_(u).m_82549_(axis.m_82490_(Math.cos(a) * r)).m_82549_(other.m_82490_(Math.sin(a) * r));
    }

    /**
     * Draws a flat, slowly spinning seal just above the ground: a lift of 0.008, a fixed -90
     * rotation and a spin of 0.65 per unit of t, all undone by the final pop.
     */
    static void seal(PoseStack p, VertexConsumer c, int color, int alpha, float t) {
        p.m_85836_(); p.m_85837_(0, 0.008, 0); p.m_252781_(Axis.f_252529_.m_252977_(-90.0F)); p.m_252781_(Axis.f_252403_.m_252977_(t * 0.65f));
        Matrix4f mat = p.m_85850_().m_252922_(); int bright = mix(color, 0xffffff, 0.60);
        JutsuEffectRenderer.ring(c, mat, 0.97f, 0.012f, bright, alpha);
        JutsuEffectRenderer.ring(c, mat, 0.92f, 0.024f, color, alpha * 2 / 3);
        JutsuEffectRenderer.ring(c, mat, 0.58f, 0.013f, color, alpha);
        // Eight spokes 45 degrees apart, each with strokes at radii 0.65, 0.727 and 0.804.
        for (int spoke = 0; spoke < 8; spoke++) {
            double angle = spoke * Math.PI / 4.0;
            for (int row = 0; row < 3; row++) {
                double r = 0.65 + row * 0.077;
                // Each spoke's bits choose a whole or a broken stroke per row
                boolean line = (spoke & (1 << row)) == 0;
                if (line) sealStroke(c, mat, r, angle - 0.20, angle + 0.20, color, alpha);
                else { sealStroke(c, mat, r, angle - 0.20, angle - 0.047, color, alpha); sealStroke(c, mat, r, angle + 0.047, angle + 0.20, color, alpha); }
            }
        }
        // Two turns of spiral over 36 segments, from the center out to 0.49, lifted 0.004 above
        // the flat strokes and widening from 0.009 to 0.021.
        Vec3 prev = Vec3.f_82478_; for (int i = 1; i <= 36; i++) {
            double u = i / 36.0, a = u * Math.PI * 4.0 - t * 0.036;
            Vec3 spiral = new Vec3(Math.cos(a) * u * 0.49, Math.sin(a) * u * 0.49, 0.004);
            JutsuEffectRenderer.tube(c, mat, prev, spiral, 0.009 + 0.012 * u, bright, alpha * 4 / 5); prev = spiral;
        }
        p.m_85849_();
    }

    /**
     * Fills a ring band r ± 0.016 between two angles, split at the middle angle into two quads so
     * the band follows the curve.
     */
    private static void sealStroke(VertexConsumer c, Matrix4f mat, double r, double a0, double a1, int color, int alpha) {
        double width = 0.016, mid = (a0 + a1) / 2.0;
        for (int i = 0; i < 2; i++) {
            double a = i == 0 ? a0 : mid, b = i == 0 ? mid : a1;
            JutsuEffectRenderer.quad(c, mat, new Vec3(Math.cos(a) * (r - width), Math.sin(a) * (r - width), 0), new Vec3(Math.cos(a) * (r + width), Math.sin(a) * (r + width), 0), new Vec3(Math.cos(b) * (r + width), Math.sin(b) * (r + width), 0), new Vec3(Math.cos(b) * (r - width), Math.sin(b) * (r - width), 0), color, alpha);
        }
    }

    /**
     * A faint sphere at one ninth alpha, then a 5 by 12 grid of diamond tiles at radius 0.974; odd
     * rows shift half a cell for a staggered pattern. Tiles span latitudes from -0.92 to 0.92.
     */
    static void shield(PoseStack p, VertexConsumer c, int color, int alpha, float t) {
        Matrix4f mat = p.m_85850_().m_252922_();
        JutsuEffectRenderer.sphere(c, mat, Vec3.f_82478_, 0.97, color, alpha / 9);
        int bright = mix(color, 0xe8fbff, 0.62);
        for (int lat = 0; lat < 5; lat++) for (int lon = 0; lon < 12; lon++) {
            double phi = (lat - 2) * 0.46, theta = (lon + (lat % 2) * 0.5) * Math.PI / 6.0;
            // Only tiles where the cosine exceeds 0.5 show, within π/3 of a moving front, with
            // weight up to 1; the front sweeps around the sphere as t grows.
            double need = Math.max(0.0, (Math.cos(theta + phi * 1.6 - t * 0.085) - 0.5) * 2.0);
            if (need == 0.0) continue;
            // Passing 0 for t and amp turns surface into a plain sphere point.
            Vec3 a = surface(0.974, phi - 0.22, theta, 0, 0), b = surface(0.974, phi, theta - 0.235, 0, 0), d = surface(0.974, phi + 0.22, theta, 0, 0), e = surface(0.974, phi, theta + 0.235, 0, 0);
            JutsuEffectRenderer.quad(c, mat, a, b, d, e, color, (int) (alpha * need * 0.17)); JutsuEffectRenderer.tube(c, mat, b, d, 0.008, bright, (int) (alpha * need * 0.63));
        }
    }

    /**
     * Three strands 120 degrees apart, each of 24 segments rising from y -1 to 1 through two full
     * turns. Adding π/6 matches the next segment's start angle, so segments join.
     */
    static void spiral(Matrix4f mat, VertexConsumer c, int color, int alpha, float t, boolean inward) {
        int bright = mix(color, 0xedf9ff, inward ? 0.56 : 0.14);
        for (int strand = 0; strand < 3; strand++) for (int i = 0; i < 24; i++) {
            double u0 = i / 24.0, u1 = (i + 1) / 24.0, a0 = u0 * Math.PI * 4.0 + t * 0.15 + strand * Math.PI * 2.0 / 3.0, a1 = a0 + Math.PI / 6.0;
            // The inward form widens from 0.20 at the bottom to 0.96 at the top; the other keeps a
            // constant 0.65.
            double r0 = inward ? 0.20 + u0 * 0.76 : 0.65, r1 = inward ? 0.20 + u1 * 0.76 : 0.65;
            Vec3 p0 = new Vec3(Math.cos(a0) * r0, u0 * 2.0 - 1.0, Math.sin(a0) * r0), p1 = new Vec3(Math.cos(a1) * r1, u1 * 2.0 - 1.0, Math.sin(a1) * r1);
            if (inward) {
                // The fin dips inward and down by up to 0.13, most at mid-height and not at all at
                // the ends.
                double inner = 0.13 * Math.sin(Math.PI * u0), outer = 0.13 * Math.sin(Math.PI * u1);
                Vec3 hole0 = p0.m_82520_(-Math.cos(a0) * inner, -inner, -Math.sin(a0) * inner), hole1 = p1.m_82520_(-Math.cos(a1) * outer, -outer, -Math.sin(a1) * outer);
                JutsuEffectRenderer.quad(c, mat, hole0, hole1, p1, p0, color, alpha / 3); JutsuEffectRenderer.tube(c, mat, p0, p1, 0.012, bright, alpha * 3 / 4);
            } else {
                JutsuEffectRenderer.tube(c, mat, p0, p1, 0.045, color, alpha);
                // The thin tube rides beside the thick one, offset 0.022 in a direction that turns
                // twice as fast as the strand.
                Vec3 tooth0 = p0.m_82520_(0.022 * Math.cos(a0 * 2.0), 0.012, 0.022 * Math.sin(a0 * 2.0)), tooth1 = p1.m_82520_(0.022 * Math.cos(a1 * 2.0), 0.012, 0.022 * Math.sin(a1 * 2.0));
                JutsuEffectRenderer.tube(c, mat, tooth0, tooth1, 0.012, bright, alpha * 3 / 4);
            }
        }
    }

    /**
     * Draws a crescent slash whose rotation sweeps from -44 to 64 as progress goes from 0 to 1;
     * clamping holds the first or last pose for values outside that range. The arc runs from -1.75
     * to 1.35 radians.
     */
    static void slash(PoseStack p, VertexConsumer c, int color, int alpha, float progress) {
        p.m_85836_(); float x = clamp(progress); p.m_252781_(Axis.f_252403_.m_252977_(-44f + 108f * x)); Matrix4f mat = p.m_85850_().m_252922_(); int bright = mix(color, 0xffffff, 0.74); int steps = 24;
        for (int i = 0; i < steps; i++) {
            // wob is 0 at both ends and 1 in the middle, which gives the crescent its shape.
            double u0 = i / 24.0, u1 = (i + 1) / 24.0, a0 = -1.75 + u0 * 3.1, a1 = -1.75 + u1 * 3.1; double wob0 = Math.sin(Math.PI * u0), wob1 = Math.sin(Math.PI * u1);
            Vec3 out0 = polar(1.0, a0, 0), out1 = polar(1.0, a1, 0), core0 = polar(1.0 - wob0 * 0.31, a0, -wob0 * 0.045), core1 = polar(1.0 - wob1 * 0.31, a1, -wob1 * 0.045);
            Vec3 edge0 = polar(1.0 - wob0 * 0.06, a0, wob0 * 0.018), edge1 = polar(1.0 - wob1 * 0.06, a1, wob1 * 0.018);
            // Three bands per step: a bright outer 6% edge, a body reaching 31% in, and a faint
            // tail to 39% at one fifth alpha, each pushed slightly off the plane in z.
            JutsuEffectRenderer.quad(c, mat, out0, out1, edge1, edge0, bright, alpha); JutsuEffectRenderer.quad(c, mat, edge0, edge1, core1, core0, color, alpha * 3 / 4); JutsuEffectRenderer.quad(c, mat, core0, core1, polar(1.0 - wob1 * 0.39, a1, -wob1 * 0.06), polar(1.0 - wob0 * 0.39, a0, -wob0 * 0.06), color, alpha / 5);
        }
        p.m_85849_();
    }

    /**
     * Point at radius r and angle a in the XY plane, at depth z.
     */
    private static Vec3 polar(double r, double a, double z) { return new Vec3(r * Math.cos(a), r * Math.sin(a), z); }

    /**
     * A faint sphere at one ninth alpha with two sets of highlight arcs, each set in its own
     * rotated frame 113 degrees apart that sways up to 13 degrees with t.
     */
    static void bubble(PoseStack p, VertexConsumer c, float radius, int color, int alpha, float t) {
        Matrix4f mat = p.m_85850_().m_252922_(); JutsuEffectRenderer.sphere(c, mat, Vec3.f_82478_, radius, color, alpha / 9); int hi = mix(color, 0xf5faff, 0.77);
        for (int i = 0; i < 2; i++) {
            p.m_85836_(); p.m_252781_(Axis.f_252436_.m_252977_(i * 113 + (float)Math.sin(t * 0.03) * 13.0F)); p.m_252781_(Axis.f_252529_.m_252977_(-18 + i * 35));
            // Each frame gets a long bright arc, a short glint beside it, and a purple-tinted arc
            // on the opposite side, slightly inside the sphere.
            JutsuEffectRenderer.arc(c, p.m_85850_().m_252922_(), radius * 0.985, 0.60, 2.30, radius * 0.027, hi, alpha * 3 / 4); JutsuEffectRenderer.arc(c, p.m_85850_().m_252922_(), radius * 0.985, 2.48, 2.74, radius * 0.011, hi, alpha / 2); JutsuEffectRenderer.arc(c, p.m_85850_().m_252922_(), radius * 0.975, 3.60, 5.15, radius * 0.018, mix(color, 0xb897ec, 0.32), alpha / 2);
            p.m_85849_();
        }
    }


    /**
     * Shockwave for a progress value: eased = 1 - (1 - t)^3 starts fast and settles, so t = 0.5
     * gives 0.875. The first ring grows from 0.12 to 1.26 while it thins.
     */
    public static void impact(PoseStack p, VertexConsumer c, int color, int alpha, float progress) {
        float t = clamp(progress); float eased = 1f - (1f - t) * (1f - t) * (1f - t); int bright = mix(color, 0xffffff, 0.78);
        p.m_85836_(); p.m_252781_(Axis.f_252529_.m_252977_(-90f)); Matrix4f mat = p.m_85850_().m_252922_();
        JutsuEffectRenderer.ring(c, mat, 0.12f + eased * 1.14f, 0.012f + (1f - t) * 0.045f, color, alpha * 3 / 4);
        // The second ring starts at t = 0.12; dividing by 0.88 stretches the rest of the run to
        // 0..1, so it grows from 0.10 to 1.02.
        if (t > 0.12f) JutsuEffectRenderer.ring(c, mat, 0.10f + ((t - 0.12f) / 0.88f) * 0.92f, 0.013f, bright, alpha / 3);
        p.m_85849_();
        // Taken after the pop, so rays and splash use the caller's unrotated frame with y up.
        Matrix4f world = p.m_85850_().m_252922_();
        int rays = 9;
        for (int i = 0; i < rays; i++) {
            double yaw = i * Math.PI * 2.0 / rays;
            // Nine rays 40 degrees apart, rising 0.12, 0.29 or 0.46 by i % 3; even rays reach
            // farther.
            Vec3 direction = new Vec3(Math.cos(yaw), 0.12 + (i % 3) * 0.17, Math.sin(yaw));
            double length = 0.12 + eased * (i % 2 == 0 ? 1.22 : 0.95);
            Vec3 tip = direction.m_82490_(length);
            // The blade starts at least 0.02 out, so it never reaches the origin.
            Vec3 midpoint = direction.m_82490_(Math.max(0.02, length - 0.10 - (1f - t) * 0.24));
            Vec3 edge = new Vec3(-direction.f_82481_, 0, direction.f_82479_).m_82490_(0.008 + 0.032 * (1f - t));
            Vec3 center = midpoint.m_165921_(tip, 0.32);
            JutsuEffectRenderer.quad(c, world, midpoint, center.m_82549_(edge), tip, center.m_82546_(edge), color, alpha);
            JutsuEffectRenderer.tube(c, world, center, tip, 0.004 + 0.008 * (1f - t), bright, alpha * 3 / 4);
            // The splash crest rises to 0.18 at t = 0.5 and falls back to 0 at both ends.
            double crest = 0.18 * Math.sin(t * Math.PI);
            double outer = 0.12 + eased * 1.08;
            double inner = outer * 0.82;
            Vec3 a0 = new Vec3(Math.cos(yaw - 0.21), 0, Math.sin(yaw - 0.21));
            Vec3 a1 = new Vec3(Math.cos(yaw + 0.21), 0, Math.sin(yaw + 0.21));
            JutsuEffectRenderer.quad(c, world, a0.m_82490_(inner), a0.m_82490_(outer).m_82520_(0, crest, 0), a1.m_82490_(outer).m_82520_(0, crest, 0), a1.m_82490_(inner), color, alpha / 4);
        }
        // A flash sphere shrinks from 0.20 to 0.04 during the first 35% of the run, then is no
        // longer drawn.
        if (t < 0.35f) {
            JutsuEffectRenderer.sphere(c, world, Vec3.f_82478_, 0.04 + (1.0 - t / 0.35) * 0.16, bright, alpha / 2);
        }
    }

    /**
     * Flat rings with four bright arcs 90 degrees apart turning with t and four inner arcs turning
     * the other way.
     */
    public static void groundRing(PoseStack p, VertexConsumer c, int color, int alpha, float t) {
        p.m_85836_();
        p.m_252781_(Axis.f_252529_.m_252977_(-90f));
        Matrix4f mat = p.m_85850_().m_252922_();
        JutsuEffectRenderer.ring(c, mat, 0.963f, 0.036f, color, alpha / 6);
        JutsuEffectRenderer.ring(c, mat, 0.989f, 0.011f, color, alpha * 4 / 5);
        int bright = mix(color, 0xffffff, 0.60);
        for (int i = 0; i < 4; i++) {
            double a = t * 0.035 + i * Math.PI / 2.0;
            JutsuEffectRenderer.arc(c, mat, 1.065, a, a + 0.80, 0.012, bright, alpha / 2);
            JutsuEffectRenderer.arc(c, mat, 0.940, -a, -a + 0.45, 0.008, color, alpha / 3);
        }
        p.m_85849_();
    }

    /**
     * Unit circle of 40 segments of π/20 each. The flat form fans quads to the center, repeating
     * the center as a corner; the other raises a wall 0.04 to 0.09 high with five ripples around
     * the rim. A foam tube runs along the top edge in both forms.
     */
    public static void waterPool(PoseStack p, VertexConsumer c, int color, int alpha, float t, boolean flat) {
        Matrix4f mat = p.m_85850_().m_252922_();
        int foam = mix(color, 0xf1ffff, 0.74);
        int steps = 40;
        for (int i = 0; i < steps; i++) {
            double a0 = i * Math.PI / 20.0, a1 = (i + 1) * Math.PI / 20.0;
            Vec3 inner0 = new Vec3(Math.cos(a0), 0, Math.sin(a0)), inner1 = new Vec3(Math.cos(a1), 0, Math.sin(a1));
            double lift0 = 0.065 + Math.sin(t * 0.13 + a0 * 5.0) * 0.025;
            double lift1 = 0.065 + Math.sin(t * 0.13 + a1 * 5.0) * 0.025;
            if (flat) JutsuEffectRenderer.quad(c, mat, Vec3.f_82478_, inner0, inner1, Vec3.f_82478_, color, alpha / 4);
            else JutsuEffectRenderer.quad(c, mat, inner0, inner1, inner1.m_82520_(0, lift1, 0), inner0.m_82520_(0, lift0, 0), color, alpha / 2);
            JutsuEffectRenderer.tube(c, mat, inner0.m_82520_(0, lift0, 0), inner1.m_82520_(0, lift1, 0), 0.012, foam, alpha / 2);
        }
        p.m_85836_(); p.m_85837_(0, 0.015, 0); p.m_252781_(Axis.f_252529_.m_252977_(-90f));
        for (int i = 0; i < 3; i++) {
            // Three expanding ripples a third of a cycle apart; each grows from 0.15 to 0.93 and
            // fades in and out through the sine.
            double k = (t * 0.018 + i / 3.0) % 1.0;
            JutsuEffectRenderer.ring(c, p.m_85850_().m_252922_(), 0.15f + (float) k * 0.78f, 0.009f, foam, (int) (alpha * 0.32 * Math.sin(k * Math.PI)));
        }
        p.m_85849_();
    }

    /**
     * Colors are fixed; inside uses much lower alphas than the outside view.
     */
    public static void kaiten(PoseStack p, VertexConsumer c, float radius, float t, boolean inside) {
        int alpha = inside ? 32 : 115;
        Matrix4f mat = p.m_85850_().m_252922_();
        JutsuEffectRenderer.sphere(c, mat, Vec3.f_82478_, radius, 0x75d2f0, inside ? 8 : 20);
        for (int ring = 0; ring < 8; ring++) {
            p.m_85836_();
            p.m_85837_(0, radius * (-0.84 + ring * 0.24), 0);
            p.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            // Ring heights run from -0.84 to 0.84 of the radius in steps of 0.24; the square root
            // puts each ring on the sphere surface: -0.84 gives 0.543 of the radius.
            double y = -0.84 + ring * 0.24;
            double r = radius * Math.sqrt(1.0 - y * y);
            // Each ring turns at its own speed and starts 1.7 radians after the previous one, so
            // the rings never line up.
            double angle = t * (0.29 + ring * 0.025) + ring * 1.7;
            for (int i = 0; i < 2; i++) JutsuEffectRenderer.arc(c, p.m_85850_().m_252922_(), r, angle + i * Math.PI, angle + i * Math.PI + 2.35, radius * 0.006, 0xd9fbff, alpha);
            p.m_85849_();
        }
        // Ten threads 36 degrees apart, pole to pole over latitudes -1.4 to 1.4 with an S-bend,
        // turning with t; a null prev skips the first point.
        for (int thread = 0; thread < 10; thread++) {
            Vec3 prev = null;
            for (int i = 0; i <= 12; i++) {
                double latitude = -1.4 + i * 2.8 / 12.0;
                double offset = t * 0.18 + thread * Math.PI / 5.0 + Math.sin(latitude * 2.0) * 0.35;
                Vec3 point = new Vec3(Math.cos(offset) * Math.cos(latitude) * radius, Math.sin(latitude) * radius, Math.sin(offset) * Math.cos(latitude) * radius);
                if (prev != null) JutsuEffectRenderer.tube(c, mat, prev, point, radius * 0.0017, 0xc0f3fd, alpha / 2);
                prev = point;
            }
        }
    }

    /**
     * Two strands half a turn apart trail back along -z from 0.18 behind the origin over the given
     * length, narrowing from 0.24 to zero and twisting 2.6 radians. The ribbon fades linearly, the
     * foam quadratically: at u0 = 0.5 they get 0.12 and about 0.11 of alpha.
     */
    public static void wake(PoseStack p, VertexConsumer c, int color, int alpha, float t, float length) {
        Matrix4f mat = p.m_85850_().m_252922_();
        int foam = mix(color, 0xffffff, 0.45);
        for (int strand = 0; strand < 2; strand++) {
            for (int i = 0; i < 10; i++) {
                double u0 = i / 10.0, u1 = (i + 1) / 10.0;
                double a0 = strand * Math.PI + t * 0.16 - u0 * 2.6, a1 = strand * Math.PI + t * 0.16 - u1 * 2.6;
                Vec3 p0 = new Vec3(Math.cos(a0) * 0.24 * (1.0 - u0), Math.sin(a0) * 0.24 * (1.0 - u0), -0.18 - u0 * length);
                Vec3 p1 = new Vec3(Math.cos(a1) * 0.24 * (1.0 - u1), Math.sin(a1) * 0.24 * (1.0 - u1), -0.18 - u1 * length);
                Vec3 edge0 = new Vec3(Math.cos(a0), Math.sin(a0), 0).m_82490_(0.045 * (1.0 - u0));
                Vec3 edge1 = new Vec3(Math.cos(a1), Math.sin(a1), 0).m_82490_(0.045 * (1.0 - u1));
                JutsuEffectRenderer.quad(c, mat, p0.m_82549_(edge0), p1.m_82549_(edge1), p1.m_82546_(edge1), p0.m_82546_(edge0), color, (int) (alpha * 0.24 * (1.0 - u0)));
                JutsuEffectRenderer.tube(c, mat, p0, p1, 0.009 * (1.0 - u0), foam, (int) (alpha * 0.45 * (1.0 - u0) * (1.0 - u0)));
            }
        }
    }

    /**
     * Pins progress values to 0..1.
     */
    private static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }
    /** Blends two RGB colors channel by channel; amount 0 gives a, 1 gives b. */
    private static int mix(int a, int b, double amount) {
        // Casting truncates, and alpha bits are dropped: mixing 0xff0000 with 0x0000ff at 0.25
        // gives red 191 and blue 63, or 0xbf003f.
        int r = (int) (((a >> 16) & 255) * (1 - amount) + ((b >> 16) & 255) * amount); int g = (int) (((a >> 8) & 255) * (1 - amount) + ((b >> 8) & 255) * amount); int blue = (int) ((a & 255) * (1 - amount) + (b & 255) * amount);
        return (r << 16) | (g << 8) | blue;
    }
}
