/*
 * Draws the Rinnegan jutsu effects as meshes built in code, each frame, from an effect's shape,
 * endpoints, size, colour and age. render pushes the pose, chooses one builder per shape and
 * always pops the pose again, so builders may rotate or scale freely. Builders compose a few local
 * primitives (cone, cylinder, box, ellipsoid, shard) with JutsuEffectRenderer.tube and quad, all
 * writing to the same VertexConsumer. Mesh builders model along local +z and rely on orient to
 * turn that axis toward the effect's travel direction. Time drives spinning and wave motion;
 * progress and fade drive growth and disappearance.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.JutsuVisuals;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class RinneganEffectRenderer {
    /**
     * Returns true when the shape was drawn and false for shapes this renderer does not handle.
     * Progress is age over ticks clamped to 0..1, with the divisor at least 1 so zero ticks cannot
     * divide by zero: age 5 of 10 ticks gives 0.5.
     */
    static boolean render(PoseStack pose, VertexConsumer out, JutsuVisuals.Effect effect, float age, float time) {
        float progress = Math.max(0.0F, Math.min(1.0F, age / Math.max(1, effect.ticks())));
        // Alpha stays 230 until the last two ticks, then falls linearly: 10 ticks at age 9 leaves
        // 1 tick, so 230 * 0.5 = 115; at or past the end it is 0.
        int fade = (int)(230.0F * Math.min(1.0F, Math.max(0.0F, effect.ticks() - age) / 2.0F));
        Vec3 delta = effect.to().m_82546_(effect.from());
        // When the endpoints coincide the effect's stored direction is used, so orient still gets
        // a usable axis.
        Vec3 direction = delta.m_82556_() < 1.0E-8 ? effect.direction() : delta;
        pose.m_85836_();
        // The try/finally keeps push and pop balanced even when a builder throws or the default
        // branch returns early.
        try {
            switch (effect.shape()) {
                case GRAVITY_PUSH, GRAVITY_PULL -> pressure(pose, out, effect.size(), progress,
                        effect.shape() == JutsuVisuals.Shape.GRAVITY_PULL, fade);
                case PRETA_BARRIER -> absorption(pose, out, effect.size(), time, fade);
                // These four share orientation and uniform scaling, so their meshes are authored
                // at unit size along +z; the inner default is INDRA_ARROW.
                case BLACK_ROD, ASURA_MISSILE, ASURA_FIST, INDRA_ARROW -> {
                    orient(pose, direction);
                    pose.m_85841_(effect.size(), effect.size(), effect.size());
                    Matrix4f m = pose.m_85850_().m_252922_();
                    switch (effect.shape()) {
                        case BLACK_ROD -> receiver(out, m, effect.color());
                        case ASURA_MISSILE -> missile(out, m, fade, time);
                        case ASURA_FIST -> mechanicalFist(out, m, fade);
                        default -> indra(out, m, fade, time);
                    }
                }
                case ASURA_CANNON -> {
                    orient(pose, direction);
                    // The cannon is oriented but not scaled, so its beam length equals the
                    // distance between the endpoints in world units.
                    cannon(out, pose.m_85850_().m_252922_(), delta.m_82553_(), fade, time);
                }
                case HUMAN_SOUL -> soul(out, pose.m_85850_().m_252922_(), delta, progress, fade, time);
                case PHANTOM_DRAGON -> dragons(pose, out, delta, fade, time);
                case SPACE_SWAP -> fold(out, pose.m_85850_().m_252922_(), progress, fade, effect.direction());
                case CHAIN -> chains(out, pose.m_85850_().m_252922_(), delta, effect.size(), effect.color());
                default -> { return false; }
            }
        } finally {
            pose.m_85849_();
        }
        return true;
    }

    /**
     * A gravity sphere that grows with progress when pushing and shrinks when pulling, since
     * inward flips the phase. With maximum 5, outward progress 0 gives radius 5 * 0.08 = 0.4 and
     * progress 1 gives 5; the 0.12 floor keeps tiny effects visible.
     */
    private static void pressure(PoseStack pose, VertexConsumer out, float maximum, float progress,
                                 boolean inward, int alpha) {
        double phase = inward ? 1.0F - progress : progress;
        double radius = Math.max(0.12, maximum * (0.08 + 0.92 * phase));
        Matrix4f m = pose.m_85850_().m_252922_();
        // Sixteen meridians spaced pi/8 apart cover the full circle; each runs latitude -1.1 to
        // 1.1 radians in eight tubes, bent by a small sine twist.
        for (int lane = 0; lane < 16; lane++) {
            double longitude = lane * Math.PI / 8.0;
            Vec3 previous = null;
            for (int piece = 0; piece <= 8; piece++) {
                double latitude = -1.1 + piece * 0.275;
                double turn = longitude + Math.sin(latitude * 2.0) * 0.14;
                Vec3 point = new Vec3(Math.cos(turn) * Math.cos(latitude) * radius, Math.sin(latitude) * radius,
                        Math.sin(turn) * Math.cos(latitude) * radius);
                // The first point only seeds previous, so nine points yield eight segments.
                if (previous != null) {
                    JutsuEffectRenderer.tube(out, m, previous, point, radius * 0.0018, 0xe1e8eb, alpha / 3);
                }
                previous = point;
            }
            Vec3 normal = new Vec3(Math.cos(longitude), 0.06 * Math.sin(lane * 2), Math.sin(longitude)).m_82541_();
            // Inward spikes run from the rim at r to 0.8r, pointing at the centre; outward ones
            // run from 0.78r to r.
            Vec3 tip = normal.m_82490_(radius * (inward ? 0.8 : 1.0));
            Vec3 tail = normal.m_82490_(radius * (inward ? 1.0 : 0.78));
            JutsuEffectRenderer.tube(out, m, tail, tip, 0.012, 0xf4f7f6, alpha / 2);
            double y = -Math.min(0.8, radius * 0.12);
            Vec3 chip = normal.m_82490_(radius * 0.96).m_82520_(0, y, 0);
            // Debris chips sit just inside the rim, lowered by at most 0.8, with width cycling
            // through three sizes by lane.
            shard(out, m, chip, 0.055 + (lane % 3) * 0.018, longitude, 0x8b8175, alpha);
        }
        // Two slightly different radii (r and 0.955r), each lowered and turned a quarter turn,
        // then four arcs of 1.14 radians with gaps between them.
        for (int band = 0; band < 2; band++) {
            pose.m_85836_();
            pose.m_85837_(0, -Math.min(0.75, radius * 0.12), 0);
            pose.m_252781_(Axis.f_252529_.m_252977_(90));
            for (int arc = 0; arc < 4; arc++) {
                JutsuEffectRenderer.arc(out, pose.m_85850_().m_252922_(), radius * (1.0 - band * 0.045),
                        arc * Math.PI / 2.0 + 0.08, arc * Math.PI / 2.0 + 1.22, 0.014, 0xdde4e5, alpha / 3);
            }
            pose.m_85849_();
        }
    }

    /**
     * The shell uses a fixed alpha of 15 rather than the fade, so it stays faint until the effect
     * stops being drawn.
     */
    private static void absorption(PoseStack pose, VertexConsumer out, float size, float time, int alpha) {
        double radius = Math.max(0.05, size);
        Matrix4f m = pose.m_85850_().m_252922_();
        ellipsoid(out, m, Vec3.f_82478_, radius, radius, radius, 0xadc4cd, 15, 5, 12);
        // Twelve meridian strands spaced pi/6 apart spiral from latitude -1.15 to 1.15, rotating
        // slowly with time.
        for (int strand = 0; strand < 12; strand++) {
            Vec3 previous = null;
            for (int piece = 0; piece <= 10; piece++) {
                double t = piece / 10.0;
                double turn = strand * Math.PI / 6.0 + time * 0.045 + t * 1.25;
                double latitude = -1.15 + 2.3 * t;
                Vec3 point = new Vec3(Math.cos(turn) * Math.cos(latitude) * radius, Math.sin(latitude) * radius,
                        Math.sin(turn) * Math.cos(latitude) * radius);
                if (previous != null) JutsuEffectRenderer.tube(out, m, previous, point, radius * 0.003, 0xd1e3e5, alpha / 3);
                previous = point;
            }
            // Each strand also owns one streak whose phase cycles 0..1; as phase rises the streak
            // moves from the shell to 0.42 of the radius while its width and alpha drop toward
            // zero, so it fades as it is drawn inward.
            double phase = fraction(time * 0.035 + strand * 0.173);
            double turn = strand * 2.399963 + phase * 1.7;
            double r = radius * (1.0 - 0.58 * phase);
            Vec3 a = new Vec3(Math.cos(turn) * r, Math.sin(strand * 0.9) * radius * 0.55, Math.sin(turn) * r);
            // Scaling a toward the origin makes each streak point at the centre.
            Vec3 b = a.m_82490_(0.88);
            JutsuEffectRenderer.tube(out, m, a, b, radius * 0.012 * (1.0 - phase) + 0.002, 0xebfaf7,
                    (int)(alpha * (1.0 - phase) * 0.7));
        }
    }

    /**
     * A rod along z from -0.7 to 0.67 with a cone tip ending at 0.921; drawn fully opaque, so fade
     * has no effect on it.
     */
    private static void receiver(VertexConsumer out, Matrix4f m, int color) {
        cylinder(out, m, -0.7, 0.67, 0.051, color, 255, 10);
        cone(out, m, 0.67, 0.921, 0.055, 0.0, shade(color, 0.7), 255, 10);
        // Three thin collars at z -0.52, -0.13 and 0.26, each 0.03 long and slightly wider than
        // the shaft so they stand proud of it.
        for (int collar = 0; collar < 3; collar++) cylinder(out, m, -0.52 + collar * 0.39, -0.49 + collar * 0.39,
                0.054, shade(color, 1.55), 235, 10);
        for (int facet = 0; facet < 5; facet++) {
            double a = facet * Math.PI * 2.0 / 5.0;
            JutsuEffectRenderer.tube(out, m, new Vec3(Math.cos(a) * 0.052, Math.sin(a) * 0.052, -0.66),
                    new Vec3(Math.cos(a) * 0.052, Math.sin(a) * 0.052, 0.65), 0.0018, shade(color, 1.8), 150);
        }
    }

    /**
     * Hull parts are opaque at 255; only the exhaust uses the fading alpha.
     */
    private static void missile(VertexConsumer out, Matrix4f m, int alpha, float time) {
        cylinder(out, m, -0.55, 0.30, 0.125, 0x626b78, 255, 10);
        cone(out, m, 0.30, 0.57, 0.125, 0.015, 0xaab4c0, 255, 10);
        cylinder(out, m, -0.48, -0.41, 0.142, 0xa4acb7, 255, 10);
        cylinder(out, m, 0.14, 0.20, 0.139, 0x7e8897, 255, 10);
        // Four fins at quarter turns; the quad repeats its first corner, so each fin is a
        // triangle.
        for (int fin = 0; fin < 4; fin++) {
            double a = fin * Math.PI / 2.0;
            Vec3 radial = new Vec3(Math.cos(a), Math.sin(a), 0.0);
            JutsuEffectRenderer.quad(out, m, radial.m_82490_(0.12).m_82520_(0,0,-0.24), radial.m_82490_(0.29).m_82520_(0,0,-0.65),
                    radial.m_82490_(0.125).m_82520_(0,0,-0.56), radial.m_82490_(0.12).m_82520_(0,0,-0.24), 0x343b49, 255);
            JutsuEffectRenderer.tube(out, m, radial.m_82490_(0.126).m_82520_(0,0,-0.24), radial.m_82490_(0.126).m_82520_(0,0,0.12),
                    0.006, 0x242a34, 230);
        }
        cylinder(out, m, -0.64, -0.55, 0.115, 0x2a2d35, 255, 10);
        for (int flame = 0; flame < 5; flame++) {
            // Flame streaks rotate around the nozzle over time and their tails flicker in length
            // through a per-flame sine.
            double a = flame * Math.PI * 2.0 / 5.0 + time * 0.13;
            Vec3 tail = new Vec3(Math.cos(a) * 0.055, Math.sin(a) * 0.055, -1.12 - 0.08 * Math.sin(time * 0.5 + flame));
            JutsuEffectRenderer.tube(out, m, new Vec3(Math.cos(a) * 0.065, Math.sin(a) * 0.065, -0.63), tail,
                    0.014, flame % 2 == 0 ? 0xf6b354 : 0xe86a32, alpha);
        }
        JutsuEffectRenderer.tube(out, m, new Vec3(0,0,-0.62), new Vec3(0,0,-1.10), 0.025, 0xfff0bc, alpha);
    }

    /**
     * An opaque fist facing +z: wrist and cuff cylinders, a palm box, four fingers and a thumb
     * box; alpha tints only the top channel lines.
     */
    private static void mechanicalFist(VertexConsumer out, Matrix4f m, int alpha) {
        cylinder(out, m, -0.55, -0.12, 0.18, 0x505866, 255, 8);
        cylinder(out, m, -0.24, -0.12, 0.212, 0x8b95a0, 255, 8);
        box(out, m, new Vec3(-0.235,-0.17,-0.12), new Vec3(0.235,0.16,0.30), 0x747e8b, 255);
        for (int finger = 0; finger < 4; finger++) {
            // Finger centres fall at x -0.195, -0.065, 0.065 and 0.195.
            double x = (finger - 1.5) * 0.13;
            box(out, m, new Vec3(x-0.056,-0.12,0.23), new Vec3(x+0.056,0.145,0.48), finger % 2 == 0 ? 0xabb3ba : 0x909ca8, 255);
            box(out, m, new Vec3(x-0.054,0.08,0.44), new Vec3(x+0.054,0.15,0.575), 0xc2c6c8, 255);
            JutsuEffectRenderer.tube(out, m, new Vec3(x-0.04,-0.08,0.38), new Vec3(x+0.04,-0.08,0.38), 0.009, 0x303744, 225);
        }
        box(out, m, new Vec3(-0.30,-0.14,0.04), new Vec3(-0.23,0.04,0.29), 0xa4adb6, 255);
        for (int channel = 0; channel < 3; channel++) {
            double x = (channel - 1) * 0.09;
            JutsuEffectRenderer.tube(out, m, new Vec3(x,0.174,-0.08), new Vec3(x,0.174,0.24), 0.008, 0xd4d9dd, alpha);
        }
    }

    private static void indra(VertexConsumer out, Matrix4f m, int alpha, float time) {
        // The shaft and every blade use the fade alpha, so the whole arrow disappears together.
        cylinder(out, m, -1.40, 0.48, 0.048, 0xd2e8ff, alpha, 8);
        // Four blade planes at quarter turns, each a quad from the tip at z 1.39 out to a wide
        // corner and back through a notch toward the shaft.
        for (int plane = 0; plane < 4; plane++) {
            double a = plane * Math.PI / 2.0;
            Vec3 radial = new Vec3(Math.cos(a), Math.sin(a), 0.0);
            Vec3 outer = radial.m_82490_(0.49).m_82520_(0,0,0.28);
            Vec3 notch = radial.m_82490_(0.21).m_82520_(0,0,0.40);
            Vec3 tip = new Vec3(0,0,1.39);
            JutsuEffectRenderer.quad(out, m, tip, outer, notch, new Vec3(0,0,0.12), plane % 2 == 0 ? 0xcde8ff : 0x82a6ec, alpha);
            JutsuEffectRenderer.tube(out, m, outer, tip, 0.007, 0xf7faff, alpha);
            for (int vein = 0; vein < 3; vein++) {
                // Veins branch from the shaft to points a quarter, half and three quarters of the
                // way along the outer edge toward the tip.
                double t = (vein + 1) / 4.0;
                Vec3 branch = outer.m_165921_(tip, t);
                JutsuEffectRenderer.tube(out, m, new Vec3(0,0,0.25 + t * 0.8), branch, 0.004, 0xffffff, alpha * 2 / 3);
            }
        }
        // Three helices 120 degrees apart wind around the shaft from z -1.36 to 1.16 and spin with
        // time.
        for (int braid = 0; braid < 3; braid++) {
            Vec3 previous = null;
            for (int segment = 0; segment <= 18; segment++) {
                double z = -1.36 + segment * 0.14;
                double a = braid * Math.PI * 2.0 / 3.0 + time * 0.12 + z * 8.0;
                Vec3 point = new Vec3(Math.cos(a) * 0.105, Math.sin(a) * 0.105, z);
                if (previous != null) JutsuEffectRenderer.tube(out, m, previous, point, 0.009, 0xbad6ff, alpha * 2 / 3);
                previous = point;
            }
        }
    }

    /**
     * Lengths below 0.01 draw nothing. The coil segment count grows with length and is clamped to
     * 2..32: length 10 gives ceil(15) = 15 segments.
     */
    private static void cannon(VertexConsumer out, Matrix4f m, double length, int alpha, float time) {
        if (length < 0.01) return;
        // A wide half-alpha glow sits under a narrow bright core; both start at 0.12 so the beam
        // begins just ahead of the origin.
        JutsuEffectRenderer.tube(out, m, new Vec3(0,0,0.12), new Vec3(0,0,length), 0.13, 0xd49543, alpha / 2);
        JutsuEffectRenderer.tube(out, m, new Vec3(0,0,0.12), new Vec3(0,0,length), 0.043, 0xfff4cd, alpha);
        int segments = Math.max(2, Math.min(32, (int)Math.ceil(length * 1.5)));
        for (int coil = 0; coil < 2; coil++) {
            Vec3 previous = null;
            for (int i = 0; i <= segments; i++) {
                double t = (double)i / segments;
                double z = 0.12 + (length - 0.12) * t;
                // Eighteen radians of twist over the beam, scrolling with time; the second coil is
                // offset by pi so the two sit opposite each other.
                double a = t * 18.0 - time * 0.3 + coil * Math.PI;
                Vec3 point = new Vec3(Math.cos(a) * 0.1, Math.sin(a) * 0.1, z);
                if (previous != null) JutsuEffectRenderer.tube(out, m, previous, point, 0.008,
                        coil == 0 ? 0xf9c36d : 0xffe2a0, alpha / 2);
                previous = point;
            }
        }
    }

    private static void soul(VertexConsumer out, Matrix4f m, Vec3 delta, float progress, int alpha, float time) {
        // The soul figure slides from 8% to 80% of the way along delta as progress goes 0 to 1.
        Vec3 centre = delta.m_82490_(0.08 + 0.72 * progress);
        ellipsoid(out, m, centre.m_82520_(0,0.19,0), 0.14,0.19,0.13, 0xe3f3ea, alpha, 4, 8);
        ellipsoid(out, m, centre.m_82520_(0,-0.16,0), 0.17,0.25,0.10, 0xbadad5, alpha * 3 / 4, 4, 8);
        for (int sign : new int[] {-1, 1}) {
            JutsuEffectRenderer.tube(out, m, centre.m_82520_(sign * 0.13, -0.08,0), centre.m_82520_(sign * 0.32, -0.22,0.06), 0.045, 0xd1e7de, alpha * 3 / 4);
            JutsuEffectRenderer.tube(out, m, centre.m_82520_(sign * 0.32, -0.22,0.06), centre.m_82520_(sign * 0.23, -0.33,0.12), 0.028, 0xd1e7de, alpha / 2);
        }
        // Trails run from the origin to the figure, sagging 0.28 at their middle; sin(t*pi) is
        // zero at both ends, so they meet the endpoints exactly.
        for (int trail = 0; trail < 4; trail++) {
            Vec3 previous = Vec3.f_82478_;
            for (int piece = 1; piece <= 12; piece++) {
                double t = piece / 12.0;
                double angle = time * 0.06 + trail * Math.PI / 2.0 + t * 5.0;
                Vec3 point = centre.m_82490_(t).m_82520_(
                        Math.cos(angle) * 0.06 * Math.sin(t * Math.PI),
                        -0.28 * Math.sin(t * Math.PI),
                        Math.sin(angle) * 0.06 * Math.sin(t * Math.PI));
                JutsuEffectRenderer.tube(out, m, previous, point, 0.012, trail == 0 ? 0xe6f2e8 : 0x95bdb5, alpha / 3);
                previous = point;
            }
        }
    }

    private static void dragons(PoseStack pose, VertexConsumer out, Vec3 delta, int alpha, float time) {
        // A near-zero delta cannot be normalised, so nothing is drawn.
        if (delta.m_82556_() < 1.0E-6) return;
        Vec3 axis = delta.m_82541_();
        // The cross-product helper switches to the x axis when delta is nearly vertical, since
        // crossing with a parallel vector would give a zero side vector.
        Vec3 side = axis.m_82537_(Math.abs(axis.f_82480_) > 0.9 ? new Vec3(1,0,0) : new Vec3(0,1,0)).m_82541_();
        // Three serpentine bodies offset vertically by -0.28, 0 and 0.28, each waving sideways
        // with a different phase; the wave envelope pins both ends to the straight line.
        for (int dragon = 0; dragon < 3; dragon++) {
            Vec3 last = Vec3.f_82478_;
            for (int piece = 1; piece <= 22; piece++) {
                double t = piece / 22.0;
                double wave = Math.sin(t * 12.0 - time * 0.1 + dragon * 2.1) * Math.sin(t * Math.PI);
                Vec3 next = delta.m_82490_(t).m_82549_(side.m_82490_(wave * 0.65)).m_82520_(0, (dragon - 1) * 0.28, 0);
                JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), last, next, 0.08, 0x749c96, alpha * 2 / 3);
                if (piece % 3 == 0) JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), last.m_82520_(0,0.1,0), next.m_82520_(0,0.1,0), 0.018, 0xc2dcd0, alpha / 2);
                last = next;
            }
            // The head is drawn in its own pushed frame moved to the last body point and oriented
            // along delta, then popped so the next dragon starts from the shared pose.
            pose.m_85836_();
            pose.m_85837_(last.f_82479_, last.f_82480_, last.f_82481_);
            orient(pose, delta);
            Matrix4f m = pose.m_85850_().m_252922_();
            ellipsoid(out, m, new Vec3(0,0.035,0.02), 0.21,0.16,0.27, 0xa7cfc2, alpha, 4, 8);
            box(out, m, new Vec3(-0.145,-0.15,0.04), new Vec3(0.145,-0.07,0.40), 0xc3dccf, alpha);
            box(out, m, new Vec3(-0.12,-0.075,0.14), new Vec3(0.12,-0.04,0.37), 0x2f4544, alpha);
            for (int sign : new int[] {-1, 1}) {
                JutsuEffectRenderer.tube(out, m, new Vec3(sign * 0.14,0.15,-0.05), new Vec3(sign * 0.22,0.36,-0.24),
                        0.032, 0xe1e6d7, alpha);
                JutsuEffectRenderer.tube(out, m, new Vec3(sign * 0.22,0.36,-0.24), new Vec3(sign * 0.20,0.43,-0.32),
                        0.015, 0xe1e6d7, alpha);
                box(out, m, new Vec3(sign * 0.12 - 0.025,0.04,0.17), new Vec3(sign * 0.12 + 0.025,0.078,0.22), 0x665277, 255);
                for (int fang = 0; fang < 2; fang++) {
                    // A copied matrix is translated and given a quarter turn about x so each fang
                    // cone, tapering from 0.025 to a point, hangs down along -y without disturbing
                    // m.
                    cone(out, new Matrix4f(m).translate(sign * 0.10f, -0.055f, 0.21f + fang * 0.10f).rotateX((float)Math.PI / 2.0f),
                            0.0, 0.075, 0.025, 0.0, 0xedf0db, alpha, 5);
                }
            }
            pose.m_85849_();
        }
    }

    private static void fold(VertexConsumer out, Matrix4f m, float progress, int alpha, Vec3 direction) {
        // Opening is 0 at the start and end and 1 halfway, so the fold opens and then closes.
        double opening = Math.sin(progress * Math.PI);
        double yaw = Math.atan2(direction.f_82479_, direction.f_82481_);
        // Side is the horizontal vector perpendicular to the direction's yaw, so shards spread
        // across the line of travel.
        Vec3 side = new Vec3(Math.cos(yaw), 0, -Math.sin(yaw));
        // Twelve slivers stacked 0.15 apart from y -0.9 alternate left and right, with offsets
        // that vary by index, and thin from 0.039 to 0.004 as progress rises.
        for (int shard = 0; shard < 12; shard++) {
            double y = -0.9 + shard * 0.15;
            double offset = (shard % 2 == 0 ? 1 : -1) * opening * (0.10 + (shard % 3) * 0.035);
            Vec3 a = side.m_82490_(offset).m_82520_(0,y,0);
            Vec3 b = side.m_82490_(-offset * 0.6).m_82520_(0,y + 0.14,0);
            Vec3 across = side.m_82490_(0.035 * (1.0F - progress) + 0.004);
            JutsuEffectRenderer.quad(out, m, a.m_82546_(across), b.m_82546_(across), b.m_82549_(across), a.m_82549_(across),
                    shard % 2 == 0 ? 0xc7c6d9 : 0x827f9e, alpha);
            JutsuEffectRenderer.tube(out, m, a, b, 0.003, 0xf0effa, alpha);
        }
    }

    /**
     * Lengths under 0.01 are skipped. Link count is ceil(length / (r * 2.8)) clamped to 1..36:
     * length 2 with r 0.1 gives 8 links spaced 0.25 apart.
     */
    private static void chains(VertexConsumer out, Matrix4f m, Vec3 delta, double radius, int color) {
        double length = delta.m_82553_();
        if (length < 0.01) return;
        Vec3 axis = delta.m_82490_(1.0 / length);
        Vec3 side = axis.m_82537_(Math.abs(axis.f_82480_) > 0.9 ? new Vec3(1,0,0) : new Vec3(0,1,0)).m_82541_();
        // Side and up form a frame around the axis so alternating links can lie in perpendicular
        // planes.
        Vec3 up = axis.m_82537_(side).m_82541_();
        double r = Math.max(0.025, radius);
        int links = Math.max(1, Math.min(36, (int)Math.ceil(length / (r * 2.8))));
        double spacing = length / links;
        for (int link = 0; link < links; link++) {
            Vec3 centre = axis.m_82490_((link + 0.5) * spacing);
            Vec3 across = link % 2 == 0 ? side : up;
            // Inner links stretch to 0.65 spacing so neighbours overlap; end links use 0.48 so
            // they stop just short of the endpoints.
            double along = spacing * (link == 0 || link == links - 1 ? 0.48 : 0.65);
            for (int segment = 0; segment < 8; segment++) {
                double a = segment * Math.PI / 4.0;
                double b = (segment + 1) * Math.PI / 4.0;
                Vec3 first = centre.m_82549_(axis.m_82490_(Math.cos(a) * along)).m_82549_(across.m_82490_(Math.sin(a) * r));
                Vec3 second = centre.m_82549_(axis.m_82490_(Math.cos(b) * along)).m_82549_(across.m_82490_(Math.sin(b) * r));
                // The first half of each loop is lightened and the second darkened, giving a
                // simple lit and shaded side.
                JutsuEffectRenderer.tube(out, m, first, second, r * 0.18,
                        segment < 4 ? shade(color, 1.65) : shade(color, 0.65), 255);
            }
        }
    }

    /**
     * Turns by yaw about y and then by pitch against the horizontal length, so local +z, the axis
     * the meshes are built along, follows the direction; a zero direction leaves the pose
     * unchanged.
     */
    private static void orient(PoseStack pose, Vec3 direction) {
        if (direction.m_82556_() < 1.0E-8) return;
        pose.m_252781_(Axis.f_252436_.m_252961_((float)Math.atan2(direction.f_82479_, direction.f_82481_)));
        pose.m_252781_(Axis.f_252529_.m_252961_((float)-Math.atan2(direction.f_82480_, direction.m_165924_())));
    }

    private static void cylinder(VertexConsumer out, Matrix4f m, double start, double end, double radius,
                                 int color, int alpha, int sides) {
        cone(out, m, start, end, radius, radius, color, alpha, sides);
    }

    /**
     * A ring of sides between radius back at z start and radius front at z end; per side it adds
     * one side quad and two cap triangles, each written as a quad with a repeated corner. Half the
     * sides are darkened to 0.68 to fake lighting.
     */
    static void cone(VertexConsumer out, Matrix4f m, double start, double end, double back, double front,
                     int color, int alpha, int sides) {
        for (int i = 0; i < sides; i++) {
            double a = i * Math.PI * 2.0 / sides, b = (i + 1) * Math.PI * 2.0 / sides;
            Vec3 p = new Vec3(Math.cos(a) * back, Math.sin(a) * back, start);
            Vec3 q = new Vec3(Math.cos(b) * back, Math.sin(b) * back, start);
            Vec3 r = new Vec3(Math.cos(b) * front, Math.sin(b) * front, end);
            Vec3 s = new Vec3(Math.cos(a) * front, Math.sin(a) * front, end);
            JutsuEffectRenderer.quad(out, m, p, q, r, s, shade(color, i < sides / 2 ? 1.0 : 0.68), alpha);
            JutsuEffectRenderer.quad(out, m, new Vec3(0,0,start), q, p, p, shade(color, 0.58), alpha);
            JutsuEffectRenderer.quad(out, m, new Vec3(0,0,end), s, r, r, color, alpha);
        }
    }

    private static void box(VertexConsumer out, Matrix4f m, Vec3 min, Vec3 max, int color, int alpha) {
        Vec3[] p = new Vec3[8];
        // Bits of the corner index choose min or max per axis: bit 0 for x, bit 1 for y, bit 2 for
        // z.
        for (int i = 0; i < 8; i++) p[i] = new Vec3((i & 1) == 0 ? min.f_82479_ : max.f_82479_,
                (i & 2) == 0 ? min.f_82480_ : max.f_82480_, (i & 4) == 0 ? min.f_82481_ : max.f_82481_);
        for (int[] f : new int[][] {{0,1,3,2},{4,6,7,5},{0,4,5,1},{2,3,7,6},{0,2,6,4},{1,5,7,3}})
            JutsuEffectRenderer.quad(out, m, p[f[0]], p[f[1]], p[f[2]], p[f[3]], color, alpha);
    }

    /**
     * Rows step latitude from -pi/2 to pi/2 and columns step longitude once around, giving stacks
     * times slices quads scaled by the three radii.
     */
    static void ellipsoid(VertexConsumer out, Matrix4f m, Vec3 c, double x, double y, double z,
                          int color, int alpha, int stacks, int slices) {
        for (int row = 0; row < stacks; row++) for (int col = 0; col < slices; col++) {
            double a = row * Math.PI / stacks - Math.PI / 2.0;
            double b = (row + 1) * Math.PI / stacks - Math.PI / 2.0;
            double d = col * Math.PI * 2.0 / slices, e = (col + 1) * Math.PI * 2.0 / slices;
            JutsuEffectRenderer.quad(out, m, point(c, x, y, z, a, d), point(c, x, y, z, b, d),
                    point(c, x, y, z, b, e), point(c, x, y, z, a, e), color, alpha);
        }
    }

    private static Vec3 point(Vec3 c, double x, double y, double z, double a, double b) {
        return c.m_82520_(Math.cos(a) * Math.cos(b) * x, Math.sin(a) * y, Math.cos(a) * Math.sin(b) * z);
    }

    private static void shard(VertexConsumer out, Matrix4f m, Vec3 at, double width,
                              double angle, int color, int alpha) {
        Vec3 a = new Vec3(Math.cos(angle) * width, 0, Math.sin(angle) * width);
        Vec3 b = new Vec3(-Math.sin(angle) * width * 0.5, width * 0.6, Math.cos(angle) * width * 0.5);
        // A diamond made of opposite corners, one pair lying flat in the angle's direction and the
        // other tilted upward.
        JutsuEffectRenderer.quad(out, m, at.m_82546_(a), at.m_82549_(b), at.m_82549_(a), at.m_82546_(b), color, alpha);
    }

    /**
     * Scales each RGB channel and clamps it at 255; alpha bits are dropped. 0x808080 at 1.55 gives
     * 198 per channel, 0xc6c6c6, while 0xff at 1.8 stays 255.
     */
    private static int shade(int color, double scale) {
        return (Math.min(255, (int)(((color >> 16) & 255) * scale)) << 16)
                | (Math.min(255, (int)(((color >> 8) & 255) * scale)) << 8)
                | Math.min(255, (int)((color & 255) * scale));
    }

    /**
     * Keeps the part above the floor, so 2.3 gives 0.3 and -0.25 gives 0.75; the result is always
     * in [0, 1).
     */
    private static double fraction(double value) { return value - Math.floor(value); }
}
