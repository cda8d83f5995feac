/*
 * Draws procedural meshes for several projectile shapes picked by an integer form code, all built
 * from quads and tubes and animated by a time value. render chooses the shape, sending solid parts
 * to the SURFACE render type and glowing or see-through parts to the CHAKRA render type. The shape
 * helpers (ellipsoid, loft, taper, plate, feather, swirl ribbons) each read the pose's current
 * matrix when called, so a pose rotation or scale applied before a call moves everything drawn
 * after it. Colors are 0xRRGGBB ints; shade darkens or brightens each face to fake lighting, and
 * alpha is passed separately.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class MomoshikiProjectileMeshes {
    /**
     * Main ring color of the stone neck; STONE_DARK is used for the neck core and for the thin
     * crack tubes.
     */
    private static final int STONE = 0xc7c1b6;
    private static final int STONE_DARK = 0x625d58;

    private MomoshikiProjectileMeshes() {}

    /**
     * Form 20 builds a figure from ellipsoids, 21 a single glowing ellipsoid, 15 the stone hound,
     * 16 the pheasant, and any other value a spinning sphere whose size depends on whether form is
     * 17. The pose calls at the start and end bracket every branch.
     */
    static void render(PoseStack pose, MultiBufferSource buffers, int form, float time) {
        pose.m_85836_();
        // The solid body parts share one SURFACE consumer, while the two small parts per side are
        // drawn to CHAKRA so they glow.
        if (form == 20) {
            VertexConsumer surface = buffers.m_6299_(JutsuSurfaceRenderType.SURFACE);
            ellipsoid(pose, surface, v(0, .25, 0), 1, 1.5, .7, 0x392921, 255, 6, 10);
            ellipsoid(pose, surface, v(0, 2, 0), .75, .8, .65, 0x665044, 255, 6, 10);
            ellipsoid(pose, surface, v(0, 1.8, .65), .5, .3, .3, 0xaa6030, 255, 4, 8);
            // side takes -1 then 1, mirroring each offset across x = 0 so limbs and eye spots come
            // in pairs.
            for (int side : new int[]{-1, 1}) {
                ellipsoid(pose, surface, v(side * 1.25, .3, 0), .5, 1.25, .6, 0x514037, 255, 5, 8);
                ellipsoid(pose, surface, v(side * 0.55, -1, 0), .45, .5, .5, 0x514037, 255, 4, 8);
                ellipsoid(pose, buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA), v(side * 0.28, 2.15, .6), .12, .1, .08, 0xff6611, 255, 4, 8);
            }
        } else if (form == 21) {
            // One ellipsoid of radius .8 at the origin, drawn at alpha 230 with 8 rings and 16
            // segments, so it is slightly see-through.
            ellipsoid(pose, buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA), net.minecraft.world.phys.Vec3.f_82478_, .8, .8, .8, 0xff6510, 230, 8, 16);
        } else if (form == 20) {
            VertexConsumer surface = buffers.m_6299_(JutsuSurfaceRenderType.SURFACE);
            ellipsoid(pose, surface, v(0, .25, 0), 1, 1.5, .7, 0x392921, 255, 6, 10);
            ellipsoid(pose, surface, v(0, 2, 0), .75, .8, .65, 0x665044, 255, 6, 10);
            ellipsoid(pose, surface, v(0, 1.8, .65), .5, .3, .3, 0xaa6030, 255, 4, 8);
            for (int side : new int[]{-1, 1}) {
                ellipsoid(pose, surface, v(side * 1.25, .3, 0), .5, 1.25, .6, 0x514037, 255, 5, 8);
                ellipsoid(pose, surface, v(side * 0.55, -1, 0), .45, .5, .5, 0x514037, 255, 4, 8);
                ellipsoid(pose, buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA), v(side * 0.28, 2.15, .6), .12, .1, .08, 0xff6611, 255, 4, 8);
            }
        } else if (form == 21) {
            ellipsoid(pose, buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA), net.minecraft.world.phys.Vec3.f_82478_, .8, .8, .8, 0xff6510, 230, 8, 16);
        } else if (form == 15) {
            // The hound body is opaque, while its eyes go to the CHAKRA buffer so they glow over
            // it.
            stoneHound(pose, buffers.m_6299_(JutsuSurfaceRenderType.SURFACE), time);
            stoneEyes(pose, buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA));
        } else if (form == 16) {
            // The same routine runs twice: the false pass draws the solid bird, and the true pass
            // draws a faint shell and glowing tubes on top.
            pheasant(pose, buffers.m_6299_(JutsuSurfaceRenderType.SURFACE), time, false);
            pheasant(pose, buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA), time, true);
        } else {
            // Form 17 gives a 1.4 radius sphere with 6 swirl arms and 5 arcs; any other unmatched
            // form gives .39 with 3 arms and 2 arcs.
            boolean large = form == 17;
            float radius = large ? 1.4F : .39F;
            // Spin angle grows by .075 rad per time unit; it is applied before both draw calls
            // below, so the core and its swirls turn together.
            pose.m_252781_(Axis.f_252436_.m_252961_(time * .075F));
            // The solid core is 80% of the radius so the chakra sphere (98%) and the swirl ribbons
            // (about 87–92%) sit outside it.
            ellipsoid(pose, buffers.m_6299_(JutsuSurfaceRenderType.SURFACE),
                    net.minecraft.world.phys.Vec3.f_82478_, radius * .8, radius * .8, radius * .8,
                    large ? 0x460a18 : 0xa8121c, 255, 8, 16);
            chakraSphere(pose, buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA), radius, time, large);
        }
        pose.m_85849_();
    }

    /**
     * The neck is a loft through 9 points of the neck curve, covered by 8 alternating stone rings;
     * the head parts sit at fixed coordinates near the neck's far end.
     */
    private static void stoneHound(PoseStack pose, VertexConsumer out, float time) {
        Vec3[] centers = new Vec3[9];
        double[] rx = new double[9];
        double[] ry = new double[9];
        for (int i = 0; i < centers.length; i++) {
            // u runs 0, .125, … 1 along the neck, from the tail end to the head.
            double u = i / 8.0;
            centers[i] = neck(u, time);
            // Radius grows with u: at u = 0 rx = .055 × .79 ≈ .043, at u = 1 rx = .255 × .79 ≈
            // .201, and ry is 7% taller each time.
            rx[i] = (0.055 + 0.200 * u) * 0.79;
            ry[i] = rx[i] * 1.07;
        }
        // Neck core, then alternating stone rings layered over it
        loft(pose, out, centers, rx, ry, STONE_DARK);
        ellipsoid(pose, out, neck(0, time), .048, .048, .025, 0xbbb6ac, 255, 3, 6);
        // Each ring covers 95% of its eighth of the neck (from i + .025 to i + .975 over 8),
        // leaving thin gaps where the darker core shows; the ring radii skip the .79 factor, so
        // the rings stand proud of the core.
        for (int i = 0; i < 8; i++) {
            double a = (i + 0.025) / 8.0, b = (i + 0.975) / 8.0, mid = (a + b) * .5;
            double ra = .055 + .2 * a, rb = .055 + .2 * b, rc = .055 + .2 * mid;
            loft(pose, out, new Vec3[]{neck(a, time), neck(mid, time), neck(b, time)},
                    new double[]{ra * .9, rc, rb * .9}, new double[]{ra * .96, rc * 1.07, rb * .96},
                    i % 2 == 0 ? STONE : 0xb6b1a8);
        }
        // neck(1, t) is always (0, .19, .56) because every sway term is multiplied by 1 - u, so
        // these fixed head coordinates stay joined to the neck while it moves.
        ellipsoid(pose, out, v(0, .35, .66), .315, .29, .35, 0xdbd4c8, 255, 4, 8);
        ellipsoid(pose, out, v(0, .22, .96), .25, .14, .25, 0xd1c8b9, 255, 3, 8);
        ellipsoid(pose, out, v(0, .10, .99), .228, .1, .208, 0x201d1d, 255, 3, 8);
        // The lower jaw bobs by at most ±.012 in y, at .32 rad per time unit.
        double jaw = .012 * Math.sin(time * .32);
        ellipsoid(pose, out, v(0, -.035 + jaw, .94), .235, .075, .245, 0xbbb4a7, 255, 3, 8);
        ellipsoid(pose, out, v(0, .26, 1.196), .12, .052, .025, 0x858076, 255, 3, 6);
        // Four tapers and one plate per side give the horns, cheek spikes, fangs and small teeth,
        // mirrored by side.
        for (int side : new int[]{-1, 1}) {
            taper(pose, out, v(side * .20, .54, .46), v(side * .285, .855, .35), .120, .018, 0xc5bdb1, 5);
            taper(pose, out, v(side * .16, .52, .94), v(side * .305, .47, .81), .061, .041, 0xe5dfd3, 5);
            taper(pose, out, v(side * .17, .16, 1.075), v(side * .15, -.055, 1.09), .038, .002, 0xefe8d9, 5);
            taper(pose, out, v(side * .10, .012, 1.135), v(side * .095, .082, 1.14), .019, .001, 0xd6cdbb, 4);
            plate(pose, out, v(side * .24, .39, .55), .090, .045, .19, 0xbeb6a9);
        }
        plate(pose, out, v(0, .615, .63), .17, .035, .17, 0xded7c9);
        // The tubes take a matrix directly rather than the pose, so it is read once here; nothing
        // below changes the pose.
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (int side : new int[]{-1, 1}) {
            JutsuEffectRenderer.tube(out, matrix, v(side * .306, .28, .63), v(side * .312, .14, .50), .007, STONE_DARK, 255);
            JutsuEffectRenderer.tube(out, matrix, v(side * .312, .14, .50), v(side * .277, .08, .40), .006, STONE_DARK, 255);
            JutsuEffectRenderer.tube(out, matrix, v(side * .270, .48, .75), v(side * .293, .39, .80), .006, STONE_DARK, 255);
        }
        // Four points joined by three tubes make a jagged dark line along the top plate.
        Vec3[] mark = new Vec3[]{v(0, .652, .62), v(-.028, .637, .74), v(.012, .590, .84), v(-.019, .560, .91)};
        for (int i = 0; i < mark.length - 1; i++) {
            JutsuEffectRenderer.tube(out, matrix, mark[i], mark[i + 1], .006, STONE_DARK, 255);
        }
    }

    /**
     * Point on the neck centerline at fraction u: z runs from -1.09 to .56 and y rises from -.39
     * to .19, plus x and y sways whose amplitude fades from .085 and .075 at u = 0 to zero at u =
     * 1.
     */
    private static Vec3 neck(double u, float time) {
        return v(Math.sin(u * 5.10 + time * .16) * .085 * (1 - u),
                -.39 + .58 * u + Math.sin(u * 5.4 + time * .13) * .075 * (1 - u),
                -1.09 + 1.65 * u);
    }

    /**
     * Each eye is an amber outer ellipsoid at alpha 160, a brighter inner one pushed .018 forward,
     * and a short slanted tube across it as a slit.
     */
    private static void stoneEyes(PoseStack pose, VertexConsumer out) {
        for (int side : new int[]{-1, 1}) {
            Vec3 eye = v(side * .257, .427, .929);
            ellipsoid(pose, out, eye, .060, .032, .035, 0xaf7924, 160, 3, 6);
            ellipsoid(pose, out, eye.m_82520_(0, 0, .018), .033, .018, .019, 0xf4d467, 255, 3, 6);
            JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), eye.m_82520_(-.011, -.016, .025),
                    eye.m_82520_(.011, .018, .025), .006, 0xfff2a3, 255);
        }
    }

    /**
     * chakra selects the pass: false draws body, head, beak, wing membranes and feather quads;
     * true draws a faint alpha-24 shell slightly larger than the body and bright tubes along the
     * same feather paths. Both passes share the wing pose and animation, so the glow stays on the
     * feathers.
     */
    private static void pheasant(PoseStack pose, VertexConsumer out, float time, boolean chakra) {
        if (!chakra) {
            ellipsoid(pose, out, v(0, .015, -.060), .285, .290, .660, 0xe94a14, 255, 5, 10);
            taper(pose, out, v(0, .080, .330), v(0, .310, .690), .170, .135, 0xff9e26, 7);
            ellipsoid(pose, out, v(0, .310, .750), .185, .205, .215, 0xffca43, 255, 4, 8);
            taper(pose, out, v(0, .285, .910), v(0, .270, 1.180), .105, .001, 0xffefa1, 5);
            for (int side : new int[]{-1, 1}) {
                ellipsoid(pose, out, v(side * .151, .360, .864), .032, .036, .038, 0x8c1f13, 255, 3, 6);
                ellipsoid(pose, out, v(side * .165, .365, .885), .012, .016, .017, 0xfff6b8, 255, 3, 6);
            }
        } else {
            ellipsoid(pose, out, v(0, .02, -.02), .312, .318, .700, 0xff6f1c, 24, 5, 10);
            JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), v(0, .14, .36), v(0, .37, .78), .055, 0xfff1a9, 190);
        }
        // Wings: mirrored on X and flapped around Z
        for (int side : new int[]{-1, 1}) {
            pose.m_85836_();
            pose.m_85837_(side * .18, .08, .20);
            // Scaling x by side lets one set of wing coordinates, all with positive x, serve both
            // wings; the pose calls around this block undo it before the next side.
            pose.m_85841_(side, 1, 1);
            // Flap angle is .18 + .34·sin(.36·time), swinging between about -.16 and .52 rad.
            pose.m_252781_(Axis.f_252403_.m_252961_(.18f + (float)Math.sin(time * .36) * .34f));
            if (!chakra) {
                JutsuEffectRenderer.quad(out, pose.m_85850_().m_252922_(), v(0,0,.10), v(.68,.06,-.10),
                        v(1.46,.015,-.45), v(.43,-.015,-.72), 0xe43a0e, 255);
                taper(pose, out, v(.02,.04,.02), v(.73,.08,-.14), .065, .039, 0xffa229, 5);
            }
            // Eight feathers fan outward: roots move from x = .20 to 1.005, and tips move back
            // from z = -1.05 to about -.69; root, bend and tip each wave on their own phase, so
            // the feather ends flutter.
            for (int j = 0; j < 8; j++) {
                Vec3 root = v(.20 + j * .115, .018, -.035 - j * .048);
                Vec3 bend = v(.42 + j * .13, .025 + Math.sin(time * .24 + j * .5) * .012, -.40 - j * .007);
                Vec3 tip = v(.66 + j * .125, .015 + Math.sin(time * .27 + j * .6) * .028, -1.05 + j * .052);
                if (!chakra) {
                    feather(pose, out, root, bend, tip, .135 - j * .004, j % 2 == 0 ? 0xf25212 : 0xce2510);
                } else {
                    JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), root.m_82520_(0,.041,0), bend.m_82520_(0,.041,0), .025, 0xffc541, 200);
                    JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), bend.m_82520_(0,.041,0), tip.m_82520_(0,.025,0), .016, 0xfff2ac, 230);
                    JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), root.m_82520_(0,-.035,0), tip.m_82520_(0,-.025,0), .012, 0xffb329, 150);
                }
            }
            pose.m_85849_();
        }
        // Three crest plumes at i = -1, 0, 1; the outer two are .085 lower at the tip, and the
        // chakra pass draws only the lower half as a tube.
        for (int i = -1; i <= 1; i++) {
            Vec3 a = v(i * .09, .43, .70), b = v(i * .095, .61, .59), c = v(i * .11 + Math.sin(time * .24 + i) * .025, .80 - Math.abs(i) * .085, .38);
            if (!chakra) {
                taper(pose, out, a, b, .062, .045, 0xff7a16, 5);
                taper(pose, out, b, c, .045, .001, 0xffbd36, 5);
            } else {
                JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), a, b, .017, 0xfff3ae, 210);
            }
        }
        // Three tail feathers spreading to x = ±.34; the middle one reaches z = -1.50 and the
        // outer ones stop .08 shorter.
        for (int i = -1; i <= 1; i++) {
            Vec3 root = v(i * .10, -.01, -.48), mid = v(i * .20, Math.sin(time * .22 + i) * .09, -.98), tip = v(i * .34, Math.sin(time * .22 + i + .9) * .15, -1.50 + Math.abs(i) * .08);
            if (!chakra) {
                feather(pose, out, root, mid, tip, .105, i == 0 ? 0xff8a18 : 0xe83812);
            } else {
                JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), root.m_82520_(0,.035,0), mid.m_82520_(0,.035,0), .026, 0xffd15b, 200);
                JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), mid.m_82520_(0,.035,0), tip, .014, 0xfff0a0, 210);
            }
        }
    }

    /**
     * A red sphere at 98% of the radius, then ribbon arms that swirl over it, then short arcs.
     * kamukeru picks 6 arms of 28 segments and 5 arcs; otherwise 3 arms of 18 segments and 2 arcs.
     */
    private static void chakraSphere(PoseStack pose, VertexConsumer out, float radius, float time, boolean kamukeru) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        JutsuEffectRenderer.sphere(out, matrix, net.minecraft.world.phys.Vec3.f_82478_, radius * .98, 0xef2026, 26);
        int lobes = kamukeru ? 6 : 3, segments = kamukeru ? 28 : 18;
        for (int arm = 0; arm < lobes; arm++) {
            pose.m_85836_();
            // Each arm is tilted by a different pair of rotations (arm × .61 and arm × .47 rad) so
            // the ribbons cross instead of stacking; the matrix is re-read after the tilt.
            pose.m_252781_(Axis.f_252403_.m_252961_(arm * .61f));
            pose.m_252781_(Axis.f_252529_.m_252961_(arm * .47f));
            matrix = pose.m_85850_().m_252922_();
            // Phases are spread evenly: with 3 arms the offsets are 0, 2π/3 and 4π/3, and each
            // ribbon sweeps 4.9 rad of angle from its phase.
            double phase = time * .22 + arm * Math.PI * 2 / lobes;
            for (int i = 0; i < segments; i++) {
                double u0 = i / (double)segments, u1 = (i + 1) / (double)segments;
                Vec3 a = swirl(radius, phase + u0 * 4.9, arm, time), b = swirl(radius, phase + u1 * 4.9, arm, time);
                // Ribbon half-width grows from .012 to nearly .041 of the radius along the arm, so
                // each arm fans out toward its end.
                double width = radius * (.012 + .029 * u0);
                // The cross product of the step direction with the point's own position gives a
                // sideways offset along the surface, scaled to the width.
                Vec3 side = b.m_82546_(a).m_82537_(a).m_82541_().m_82490_(width);
                // Even and odd arms alternate two reds; alpha rises from 60 at the arm's start to
                // about 202 (18 segments) at its end.
                JutsuEffectRenderer.quad(out, matrix, a.m_82549_(side), a.m_82546_(side), b.m_82546_(side),
                        b.m_82549_(side), arm % 2 == 0 ? 0xf43d2a : 0xc71529, (int)(60 + 150 * u0));
                // A pale strip at 28% of the width is added only after the first third of the arm;
                // with 18 segments that is i from 7 to 17.
                if (i > segments / 3) {
                    side = side.m_82490_(.28);
                    JutsuEffectRenderer.quad(out, matrix, a.m_82549_(side), a.m_82546_(side), b.m_82546_(side),
                            b.m_82549_(side), 0xffd4ba, (int)(100 + 140 * u0));
                }
            }
            pose.m_85849_();
        }
        // The matrix is read again because the last arm's tilted matrix is still in the variable.
        matrix = pose.m_85850_().m_252922_();
        // Each arc is 7 points joined by 6 tubes spanning 1.02 rad, with starts 1.256 rad apart; r
        // wobbles between .855 and .945 of the radius.
        for (int arc = 0; arc < (kamukeru ? 5 : 2); arc++) {
            double phase = time * .14 + arc * 1.256;
            Vec3 previous = null;
            for (int i = 0; i <= 6; i++) {
                double a = phase + i * .17, r = radius * (.90 + Math.sin(i * 2.1 + time * .7 + arc) * .045);
                Vec3 point = v(Math.cos(a) * r, Math.sin(a) * r * .78, Math.sin(a * 2 + arc) * r * .18);
                if (previous != null) {
                    JutsuEffectRenderer.tube(out, matrix, previous, point, radius * .009, i % 2 == 0 ? 0xff7751 : 0xffd4a9, 205);
                }
                previous = point;
            }
        }
    }

    /**
     * Point on a wavy band: longitude is angle, latitude swings within ±.53 rad, and the distance
     * from center ripples between .87 and .92 of radius.
     */
    private static Vec3 swirl(double radius, double angle, int arm, float time) {
        double latitude = Math.sin(angle * 1.45 + arm * .7 + time * .055) * .53;
        double base = radius * (.895 + 0.025 * Math.sin(angle * 3 + arm));
        return v(Math.cos(latitude) * Math.cos(angle) * base, Math.sin(latitude) * base, Math.cos(latitude) * Math.sin(angle) * base);
    }

    /**
     * Tube through the given centers with elliptical cross sections of rx by ry, offset only in x
     * and y, so every ring lies in a plane of constant z; a curve turning sharply away from z
     * would pinch. Each pair of centers gives 8 quads.
     */
    private static void loft(PoseStack pose, VertexConsumer out, Vec3[] centers, double[] rx, double[] ry, int color) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (int i = 0; i < centers.length - 1; i++) {
            for (int j = 0; j < 8; j++) {
                double a = j * Math.PI / 4, b = (j + 1) * Math.PI / 4;
                Vec3 p = centers[i], q = centers[i + 1];
                JutsuEffectRenderer.quad(out, matrix,
                        p.m_82520_(Math.cos(a) * rx[i], Math.sin(a) * ry[i], 0),
                        q.m_82520_(Math.cos(a) * rx[i + 1], Math.sin(a) * ry[i + 1], 0),
                        q.m_82520_(Math.cos(b) * rx[i + 1], Math.sin(b) * ry[i + 1], 0),
                        p.m_82520_(Math.cos(b) * rx[i], Math.sin(b) * ry[i], 0),
                        shade(color, .76 + .23 * Math.sin((a + b) / 2)), 255);
            }
        }
    }

    /**
     * Draws rings × segments quads: latitude from -π/2 to π/2, longitude from 0 to 2π. For
     * example, 6 rings by 10 segments is 60 quads.
     */
    private static void ellipsoid(PoseStack pose, VertexConsumer out, Vec3 center, double rx, double ry, double rz, int color, int alpha, int rings, int segments) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < segments; j++) {
                double v0 = i * Math.PI / rings - Math.PI / 2, v1 = (i + 1) * Math.PI / rings - Math.PI / 2;
                double u0 = j * Math.PI * 2 / segments, u1 = (j + 1) * Math.PI * 2 / segments;
                // Brightness ranges from about .52 on the bottom band to about 1.04 on the top;
                // shade clamps any channel that goes past 255.
                int faceColor = shade(color, .78 + .18 * Math.sin((v0 + v1) / 2) + .08 * Math.cos((u0 + u1) / 2));
                JutsuEffectRenderer.quad(out, matrix,
                        ellipsoidPoint(center, rx, ry, rz, v0, u0), ellipsoidPoint(center, rx, ry, rz, v0, u1),
                        ellipsoidPoint(center, rx, ry, rz, v1, u1), ellipsoidPoint(center, rx, ry, rz, v1, u0), faceColor, alpha);
            }
        }
    }

    private static Vec3 ellipsoidPoint(Vec3 center, double rx, double ry, double rz, double v, double u) {
        return center.m_82520_(Math.cos(v) * Math.cos(u) * rx, Math.sin(v) * ry, Math.cos(v) * Math.sin(u) * rz);
    }

    /**
     * Frustum from a to b with a polygon of the given sides; each side gets a wall quad and a
     * start-cap quad whose repeated last vertex makes it a triangle.
     */
    private static void taper(PoseStack pose, VertexConsumer out, Vec3 a, Vec3 b, double startRadius, double endRadius, int color, int sides) {
        Vec3 forward = b.m_82546_(a).m_82541_();
        // The y component of the direction is checked so that, when a to b is nearly vertical, the
        // cross product uses the x axis rather than a near-parallel y axis.
        Vec3 right = forward.m_82537_(Math.abs(forward.f_82480_) > .9 ? v(1, 0, 0) : v(0, 1, 0)).m_82541_();
        Vec3 up = forward.m_82537_(right).m_82541_();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (int i = 0; i < sides; i++) {
            double u0 = i * Math.PI * 2 / sides, u1 = (i + 1) * Math.PI * 2 / sides;
            Vec3 r0 = right.m_82490_(Math.cos(u0)).m_82549_(up.m_82490_(Math.sin(u0))), r1 = right.m_82490_(Math.cos(u1)).m_82549_(up.m_82490_(Math.sin(u1)));
            Vec3 a0 = a.m_82549_(r0.m_82490_(startRadius)), a1 = a.m_82549_(r1.m_82490_(startRadius));
            Vec3 b0 = b.m_82549_(r0.m_82490_(endRadius)), b1 = b.m_82549_(r1.m_82490_(endRadius));
            int faceColor = shade(color, .80 + .18 * Math.sin((u0 + u1) / 2));
            JutsuEffectRenderer.quad(out, matrix, a0, b0, b1, a1, faceColor, 255);
            JutsuEffectRenderer.quad(out, matrix, a, a1, a0, a0, shade(color, .72), 255);
            // End cap only when the tip is not a point
            if (endRadius > .002) {
                // Tips of .001 or .002 used by the callers fail this test, so only blunt ends such
                // as .018 or .039 get a cap.
                JutsuEffectRenderer.quad(out, matrix, b, b0, b1, b1, shade(color, .95), 255);
            }
        }
    }

    /**
     * Four triangles (each quad repeats the top vertex) from a diamond base in the xz plane up to
     * a peak sy above center; no base face is drawn, and each side gets its own shade.
     */
    private static void plate(PoseStack pose, VertexConsumer out, Vec3 center, double sx, double sy, double sz, int color) {
        Vec3 left = center.m_82520_(-sx, 0, 0), front = center.m_82520_(0, 0, sz), right = center.m_82520_(sx, 0, 0), back = center.m_82520_(0, 0, -sz);
        Vec3 top = center.m_82520_(0, sy, 0);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        JutsuEffectRenderer.quad(out, matrix, left, front, top, top, shade(color,.87), 255);
        JutsuEffectRenderer.quad(out, matrix, front, right, top, top, color, 255);
        JutsuEffectRenderer.quad(out, matrix, right, back, top, top, shade(color,.74), 255);
        JutsuEffectRenderer.quad(out, matrix, back, left, top, top, shade(color,1.08), 255);
    }

    /**
     * Two-segment blade through a, b, c, widest at b and narrowing to .002 at c, with a ridge .025
     * above and below the center line on each segment.
     */
    private static void feather(PoseStack pose, VertexConsumer out, Vec3 a, Vec3 b, Vec3 c, double width, int color) {
        Vec3[] path = new Vec3[]{a,b,c};
        double[] widths = new double[]{width * .65, width, .002};
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (int i = 0; i < 2; i++) {
            Vec3 p0 = path[i], p1 = path[i+1];
            // Crossing the segment direction with the y axis gives a horizontal sideways vector,
            // so the blade spreads in the horizontal plane.
            Vec3 split = p1.m_82546_(p0).m_82537_(v(0,1,0)).m_82541_(); double w0 = widths[i], w1 = widths[i+1];
            Vec3 top0 = p0.m_82549_(split.m_82490_(w0)), bot0 = p0.m_82546_(split.m_82490_(w0)), top1 = p1.m_82549_(split.m_82490_(w1)), bot1 = p1.m_82546_(split.m_82490_(w1));
            // The four quads form a diamond cross section: upper-near, upper-far, lower-far and
            // lower-near faces, each with its own shade.
            JutsuEffectRenderer.quad(out, matrix, top0, top1, p1.m_82520_(0,.025,0), p0.m_82520_(0,.025,0), shade(color,.86), 255);
            JutsuEffectRenderer.quad(out, matrix, p0.m_82520_(0,.025,0), p1.m_82520_(0,.025,0), bot1, bot0, color, 255);
            JutsuEffectRenderer.quad(out, matrix, bot0, bot1, p1.m_82520_(0,-.025,0), p0.m_82520_(0,-.025,0), shade(color,.64), 255);
            JutsuEffectRenderer.quad(out, matrix, p0.m_82520_(0,-.025,0), p1.m_82520_(0,-.025,0), top1, top0, shade(color,.75), 255);
        }
    }

    // Scales each RGB channel, clamped to 255
    private static int shade(int color, double s) {
        // Example: shade(0xc7c1b6, .5) gives r = 199 × .5 → 99, g = 193 × .5 → 96, b = 182 × .5 →
        // 91; with s = 1.08 a channel of 255 would give 275.4 and clamp to 255.
        int r = (int)Math.min(255, ((color >> 16) & 255) * s), g = (int)Math.min(255, ((color >> 8) & 255) * s), b = (int)Math.min(255, (color & 255) * s);
        return (r << 16) | (g << 8) | b;
    }

    private static Vec3 v(double x, double y, double z) { return new Vec3(x, y, z); }
}
