/*
 * Draws the bone-shaped jutsu effects as solid meshes. render accepts only BONE_ shapes and pins
 * all but BONE_FERN to their living owner. mesh then lays out each shape from spike and vertebra
 * pieces. All of these reach the buffer through shaft, which emits eight-sided tapered prisms via
 * JutsuEffectRenderer.quad.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.JutsuVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class BoneDanceRenderer {
    private BoneDanceRenderer() {
    }

    static boolean render(PoseStack pose, VertexConsumer out, JutsuVisuals.Effect e, float age, float t, float pt) {
        // Only shapes without the BONE_ prefix return false; every BONE_ shape counts as handled,
        // even when nothing is drawn.
        if (!e.shape().name().startsWith("BONE_")) return false;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Vec3 end = Vec3.f_82478_;
        Vec3 aim = e.direction();
        if (e.shape() != JutsuVisuals.Shape.BONE_FERN) {
            // With no level, no entity for e.refreshEntity(), or one whose m_6084_ is false, the
            // effect draws nothing.
            Entity owner = level == null ? null : level.m_6815_(e.refreshEntity());
            if (owner == null || !owner.m_6084_()) return true;
            Vec3 center = owner.m_20318_(pt);
            // Shifts the pose by the owner's interpolated position minus e.from() and makes end
            // relative to that position, so the mesh follows the owner between ticks; BONE_FERN
            // keeps a zero end and an unshifted pose.
            Vec3 offset = center.m_82546_(e.from());
            pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
            end = e.to().m_82546_(center);
            aim = owner.m_20154_();
            // The vine stays in world orientation toward its end point; the other shapes turn with the caster.
            if (e.shape() != JutsuVisuals.Shape.BONE_VINE) {
                pose.m_252781_(Axis.f_252436_.m_252977_(-owner.m_146908_()));
            }
        }
        mesh(pose, out, e.shape(), end, aim, t, e.size());
        return true;
    }

    public static void mesh(PoseStack pose, VertexConsumer out, JutsuVisuals.Shape shape,
            Vec3 end, Vec3 aim, float t, float size) {
        // Only the fern uses size, scaling the pose uniformly before its two spikes.
        if (shape == JutsuVisuals.Shape.BONE_FERN) {
            pose.m_85841_(size, size, size);
            var pf = pose.m_85850_().m_252922_();
            spike(out, pf, new Vec3(0, -0.12, 0), new Vec3(.13, 2.8, -.08), .22);
            spike(out, pf, new Vec3(.06, .08, 0), new Vec3(.55, 1.1, .24), .12);
            return;
        }
        if (shape == JutsuVisuals.Shape.BONE_VINE) {
            Vec3 root = new Vec3(0, 1.15, 0);
            Vec3 prev = root;
            // Five segments per block of root-to-end distance, clamped to 8..24: a distance of 3
            // gives 15, 1 gives 8, and 10 gives 24.
            int segments = Math.min(24, Math.max(8, (int) (end.m_82546_(root).m_82553_() * 5)));
            for (int i = 1; i <= segments; i++) {
                double k = i / (double) segments;
                // Joints follow the straight line, lowered by 0.35·sin(kπ), so there is no sag at
                // either end and 0.35 at the middle.
                Vec3 p = root.m_165921_(end, k).m_82520_(0, -.35 * Math.sin(k * Math.PI), 0);
                vertebra(out, pose.m_85850_().m_252922_(), prev, p, .075);
                prev = p;
            }
            // A coil round the end point: π/4 per step makes two and a half turns of radius 0.43,
            // rising 0.048 per step from 0.48 below end to 0.48 above it.
            for (int i = 0; i < 20; i++) {
                double a = Math.PI * i / 4;
                double b = Math.PI * (i + 1) / 4;
                Vec3 v = end.m_82520_(Math.cos(a) * .43, -.48 + i * .048, Math.sin(a) * .43);
                Vec3 w = end.m_82520_(Math.cos(b) * .43, -.48 + (i + 1) * .048, Math.sin(b) * .43);
                vertebra(out, pose.m_85850_().m_252922_(), v, w, .08);
            }
            return;
        }
        Matrix4f m = pose.m_85850_().m_252922_();
        if (shape == JutsuVisuals.Shape.BONE_LARCH) {
            // Three rings of eight outward spikes; each ring is turned 0.32 rad further, sits 0.30
            // higher and reaches farther out.
            for (int ring = 0; ring < 3; ring++) {
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * i / 4 + ring * .32;
                    Vec3 r = new Vec3(Math.cos(a) * (.24), .72 + ring * .30, Math.sin(a) * (.22));
                    Vec3 th = r.m_82520_(Math.cos(a) * (.72 + ring * .1), .18 + ring * .13, Math.sin(a) * (.72 + ring * .1));
                    spike(out, m, r, th, .11);
                }
            }
        } else if (shape == JutsuVisuals.Shape.BONE_WILLOW) {
            // The values -1 and 1 mirror four spikes across x = 0, eight in all.
            for (int side : new int[]{-1, 1}) {
                spike(out, m, new Vec3(side * .38, 1.04, .14), new Vec3(side * .49, 1.08, 1.25), .095);
                spike(out, m, new Vec3(side * .36, 1.19, -.12), new Vec3(side * .62, 1.36, -.78), .11);
                spike(out, m, new Vec3(side * .16, .48, .12), new Vec3(side * .22, .58, .69), .085);
                spike(out, m, new Vec3(side * .31, 1.43, 0), new Vec3(side * .7, 1.87, .02), .12);
            }
        } else if (shape == JutsuVisuals.Shape.BONE_CAMELLIA) {
            pose.m_85837_(-.38, 1.05, .28);
            // Swings between -42 and 42 as t advances; m is read again so the vertices pick up
            // these transforms.
            pose.m_252781_(Axis.f_252436_.m_252977_((float) Math.sin(t * 1.5) * 42));
            m = pose.m_85850_().m_252922_();
            shaft(out, m, new Vec3(0, 0, -.18), new Vec3(0, 0, .22), .065, .065);
            spike(out, m, new Vec3(0, 0, .18), new Vec3(0, .12, 1.65), .13);
        } else if (shape == JutsuVisuals.Shape.BONE_FLOWER) {
            pose.m_85837_(-.38, 1.12, .24);
            // Pitches by the aim's elevation, -atan2(y, m_165924_()); a level aim gives zero.
            pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan2(aim.f_82480_, aim.m_165924_())));
            m = pose.m_85850_().m_252922_();
            spike(out, m, Vec3.f_82478_, new Vec3(0, 0, 2.65), .46);
            // A spiral of 3.5 turns (7π) around the central spike. Its radius shrinks from 0.47 to
            // 0 and its thickness from 0.077 to 0.012 as z runs from 0 to 2.6.
            for (int i = 0; i < 32; i++) {
                double k = i / 32D;
                double j = (i + 1) / 32D;
                double a = k * Math.PI * 7;
                double b = j * Math.PI * 7;
                double r = .47 * (1 - k);
                double rr = .47 * (1 - j);
                Vec3 v = new Vec3(Math.cos(a) * r, Math.sin(a) * r, k * 2.6);
                Vec3 w = new Vec3(Math.cos(b) * rr, Math.sin(b) * rr, j * 2.6);
                shaft(out, m, v, w, .065 * (1 - k) + .012, .065 * (1 - j) + .012);
            }
        }
    }

    /**
     * A main shaft tapering from 1.25r to 0.6r, plus two opposite pointed prongs of length 2.7r
     * from its midpoint.
     */
    private static void vertebra(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double r) {
        Vec3 mid = a.m_165921_(b, .5);
        Vec3 axis = b.m_82546_(a).m_82541_();
        shaft(out, m, a, b, r * 1.25, r * .6);
        Vec3 side = axis.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        // A vertical segment makes the cross product with the up vector vanish, so this falls back
        // to the x axis.
        if (side.m_82556_() < .01) side = new Vec3(1, 0, 0);
        shaft(out, m, mid, mid.m_82549_(side.m_82490_(r * 2.7)), r * .55, 0);
        shaft(out, m, mid, mid.m_82546_(side.m_82490_(r * 2.7)), r * .55, 0);
    }

    /**
     * Three stacked pieces: the first 12% widens from 0.82r to r, the part up to 52% narrows to
     * 0.57r, and the rest closes to a point. For r = 0.22 the radii are about 0.18, 0.22, 0.125
     * and 0.
     */
    private static void spike(VertexConsumer out, Matrix4f m, Vec3 root, Vec3 tip, double r) {
        Vec3 d = tip.m_82546_(root);
        shaft(out, m, root, root.m_82549_(d.m_82490_(.12)), r * .82, r);
        shaft(out, m, root.m_82549_(d.m_82490_(.12)), root.m_82549_(d.m_82490_(.52)), r, r * .57);
        shaft(out, m, root.m_82549_(d.m_82490_(.52)), tip, r * .57, 0);
    }

    private static void shaft(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double ra, double rb) {
        Vec3 axis = b.m_82546_(a).m_82541_();
        // A zero-length segment (a equal to b) has no direction and is skipped.
        if (axis.m_82556_() < 1.0E-8) return;
        // x becomes the reference when |y| > 0.9, which keeps the cross product away from zero.
        Vec3 side = axis.m_82537_(Math.abs(axis.f_82480_) > .9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 up = axis.m_82537_(side).m_82541_();
        int[] palette = {0xFFF9E9, 0xF1E8D2, 0xD8CBAE, 0xB4A68B, 0xC5B79A, 0xE4D8BE, 0xF4EAD5, 0xFFFAEB};
        // Eight 45° facets, each with its own palette colour. A fan closes the a end; the b end is
        // closed only when rb is positive, since a zero radius already ends in a point.
        for (int i = 0; i < 8; i++) {
            double a0 = Math.PI * i / 4, a1 = Math.PI * (i + 1) / 4;
            Vec3 v0 = side.m_82490_(Math.cos(a0)).m_82549_(up.m_82490_(Math.sin(a0)));
            Vec3 v1 = side.m_82490_(Math.cos(a1)).m_82549_(up.m_82490_(Math.sin(a1)));
            Vec3 ra0 = a.m_82549_(v0.m_82490_(ra)), ra1 = a.m_82549_(v1.m_82490_(ra));
            Vec3 rb0 = b.m_82549_(v0.m_82490_(rb)), rb1 = b.m_82549_(v1.m_82490_(rb));
            JutsuEffectRenderer.quad(out, m, ra0, rb0, rb1, ra1, palette[i], 255);
            JutsuEffectRenderer.quad(out, m, a, ra1, ra0, a, 0xC5B79A, 255);
            if (rb > 0) JutsuEffectRenderer.quad(out, m, b, rb0, rb1, b, 0xF4EAD5, 255);
        }
    }
}
