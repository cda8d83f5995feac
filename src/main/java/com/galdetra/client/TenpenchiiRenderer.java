/*
 * Draws a twisting funnel effect as colored quads, scaled by the effect size. render accepts only
 * CATACLYSM_TORNADO effects; mesh then emits five layers in order: a shaded funnel skin, spiral
 * ribbons, a two-layer top halo, a ground ring and twelve tumbling debris cubes. Every layer
 * places points through surface or polar, and every quad ends in vertex, which writes position,
 * color and alpha. The time argument drives all motion, so a steadily rising time animates the
 * shape.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.JutsuVisuals;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Twisting tornado funnel with spiral ribbons, a top halo, a ground ring and orbiting debris cubes.
 */
public final class TenpenchiiRenderer {
    /**
     * Angular slices of the funnel skin; together with BANDS the skin has 32 × 6 = 192 quads.
     */
    private static final int SECTORS = 32;
    private static final int BANDS = 6;
    private static final int RIBBONS = 4;
    private static final int RIBBON_STEPS = 24;

    private TenpenchiiRenderer() {
    }

    /**
     * Returns false without drawing when the shape is not the tornado, so callers can try other
     * renderers. The uniform scale sits between m_85836_ and m_85849_, and mesh is drawn in units
     * of effect.size().
     */
    public static boolean render(PoseStack pose, VertexConsumer out, JutsuVisuals.Effect effect,
                          float time, int alpha) {
        if (effect.shape() != JutsuVisuals.Shape.CATACLYSM_TORNADO) {
            return false;
        }
        pose.m_85836_();
        pose.m_85841_(effect.size(), effect.size(), effect.size());
        mesh(pose, out, time, alpha);
        pose.m_85849_();
        return true;
    }

    /**
     * Also public, so callers that already hold a scaled pose can draw the mesh directly. The mesh
     * spans about y = -1 to 1.7 in local units.
     */
    public static void mesh(PoseStack pose, VertexConsumer out, float time, int alpha) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (int band = 0; band < BANDS; band++) {
            double v0 = (double) band / BANDS;
            double v1 = (band + 1.0) / BANDS;
            for (int segment = 0; segment < SECTORS; segment++) {
                double a0 = Math.PI * 2.0 * segment / SECTORS;
                double a1 = Math.PI * 2.0 * (segment + 1.0) / SECTORS;
                // Mottling runs through three light-dark cycles around the rim and shifts with
                // band and time. Mixed with height, the color mix stays between 0 and 0.9, so
                // upper bands lean toward the second color.
                double mottled = 0.5 + 0.5 * Math.sin(a0 * 3.0 + time * 0.08 + band * 0.8);
                int color = blend(0x423d4a, 0x999298, mottled * 0.65 + v1 * 0.25);
                quad(out, matrix, surface(v0, a0, time, 1.0), surface(v1, a0, time, 1.0),
                        surface(v1, a1, time, 1.0), surface(v0, a1, time, 1.0), color, opacity(alpha, 0.56));
            }
        }
        for (int ribbon = 0; ribbon < RIBBONS; ribbon++) {
            for (int step = 0; step < RIBBON_STEPS; step++) {
                double v0 = (double) step / RIBBON_STEPS;
                double v1 = (step + 1.0) / RIBBON_STEPS;
                // Each ribbon climbs 5π of angle over the full height, which is two and a half
                // turns. The four ribbons start π/2 apart.
                double a0 = time * 0.13 + ribbon * Math.PI * 2.0 / RIBBONS + v0 * Math.PI * 5.0;
                double a1 = time * 0.13 + ribbon * Math.PI * 2.0 / RIBBONS + v1 * Math.PI * 5.0;
                // An outside factor of 1.025 lifts the ribbons just off the skin. Width grows from
                // 0.045 at the base to 0.08 at the top, applied as a vertical offset above and
                // below the centerline.
                Vec3 lower = surface(v0, a0, time, 1.025);
                Vec3 upper = surface(v1, a1, time, 1.025);
                double width = 0.045 + v0 * 0.035;
                quad(out, matrix, lower.m_82520_(0, width, 0), upper.m_82520_(0, width, 0),
                        upper.m_82520_(0, -width, 0), lower.m_82520_(0, -width, 0),
                        ribbon % 2 == 0 ? 0xc3bec3 : 0x847b88, opacity(alpha, 0.84));
            }
        }
        for (int haloLayer = 0; haloLayer < 2; haloLayer++) {
            for (int segment = 0; segment < 16; segment++) {
                double a0 = Math.PI * 2.0 * segment / 16.0 + time * 0.045 + haloLayer * 0.4;
                double a1 = a0 + Math.PI / 8.0;
                // The two halo rings sit at y 1.52 and 1.69. Inner radii are 0.48 and 0.56, and
                // outer radii are 1.04 and 1.18 with a ±0.07 wave of five lobes.
                double y = 1.52 + haloLayer * 0.17;
                double outer0 = 1.04 + haloLayer * 0.14 + Math.sin(a0 * 5.0 + time * 0.025) * 0.07;
                double outer1 = 1.04 + haloLayer * 0.14 + Math.sin(a1 * 5.0 + time * 0.025) * 0.07;
                quad(out, matrix, polar(0.48 + haloLayer * 0.08, a0, y - 0.02),
                        polar(outer0, a0, y + 0.06), polar(outer1, a1, y + 0.06),
                        polar(0.48 + haloLayer * 0.08, a1, y - 0.02),
                        haloLayer == 0 ? 0x77717e : 0xa49da5, opacity(alpha, 0.66));
            }
        }
        for (int segment = 0; segment < 16; segment++) {
            double a0 = Math.PI * 2.0 * segment / 16.0 + time * 0.06;
            double a1 = a0 + Math.PI / 8.0;
            // Ground ring spans radius 0.28 to 1.08, just above the funnel base at y = -1, and
            // turns at its own rate.
            quad(out, matrix, polar(0.28, a0, -0.985), polar(1.08, a0, -0.96),
                    polar(1.08, a1, -0.96), polar(0.28, a1, -0.985), 0x9b887a, opacity(alpha, 0.36));
        }
        for (int piece = 0; piece < 12; piece++) {
            // Each piece rises through the funnel height and wraps back to the bottom once v
            // passes 1. The 0.137 offset staggers the pieces.
            double v = (time * 0.009 + piece * 0.137) % 1.0;
            double angle = time * 0.17 + piece * 2.4 + v * 4.0;
            Vec3 at = surface(v, angle, time, 1.12);
            pose.m_85836_();
            pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
            pose.m_252781_(Axis.f_252529_.m_252961_(time * 0.08f + piece));
            pose.m_252781_(Axis.f_252403_.m_252961_(time * 0.11f + piece * 0.7f));
            // Cube half-size cycles through 0.025, 0.033, 0.041 and 0.049 with piece % 4. It is
            // drawn with the matrix after the per-piece translate and two rotations.
            cube(out, pose.m_85850_().m_252922_(), 0.025 + (piece % 4) * 0.008,
                    piece % 2 == 0 ? 0x6a574c : 0x92857b, opacity(alpha, 0.95));
            pose.m_85849_();
        }
    }

    /**
     * Maps a height fraction v and an angle to a point on the funnel. Radius grows from 0.15 at v
     * = 0 to 0.97 at v = 1, times outside, then a wobble of 0.92 to 1.0. Height is -1 + 2.7v, and
     * a small sideways sway grows with v.
     */
    private static Vec3 surface(double v, double angle, float time, double outside) {
        double radius = (0.15 + 0.82 * Math.pow(v, 0.65)) * outside;
        radius *= 0.96 + 0.04 * Math.sin(angle * 3.0 + v * 4.0 + time * 0.08);
        double drift = angle + v * 1.4 + time * 0.045;
        return new Vec3(Math.cos(drift) * radius + Math.sin(v * 6.0 + time * 0.04) * v * 0.045,
                -1.0 + v * 2.7,
                Math.sin(drift) * radius + Math.cos(v * 5.0 + time * 0.04) * v * 0.045);
    }

    private static Vec3 polar(double radius, double angle, double y) {
        return new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
    }

    /**
     * Scales alpha and clamps it to 0..255, so opacity(200, 0.56) gives 112.
     */
    private static int opacity(int alpha, double scale) {
        return Math.max(0, Math.min(255, (int) (alpha * scale)));
    }

    /**
     * Mixes two 0xRRGGBB colors channel by channel after clamping mix to 0..1. For example, red
     * channels 0x42 (66) and 0x99 (153) at mix 0.5 give 109.
     */
    private static int blend(int a, int b, double mix) {
        mix = Math.max(0.0, Math.min(1.0, mix));
        int red = (int) (((a >> 16) & 255) * (1.0 - mix) + ((b >> 16) & 255) * mix);
        int green = (int) (((a >> 8) & 255) * (1.0 - mix) + ((b >> 8) & 255) * mix);
        int blue = (int) ((a & 255) * (1.0 - mix) + (b & 255) * mix);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Builds an axis-aligned cube of half-size radius around the local origin from its eight
     * corners and emits its six faces.
     */
    private static void cube(VertexConsumer out, Matrix4f matrix, double radius, int color, int alpha) {
        Vec3 a = new Vec3(-radius, -radius, -radius);
        Vec3 b = new Vec3(radius, -radius, -radius);
        Vec3 c = new Vec3(radius, radius, -radius);
        Vec3 d = new Vec3(-radius, radius, -radius);
        Vec3 e = new Vec3(-radius, -radius, radius);
        Vec3 f = new Vec3(radius, -radius, radius);
        Vec3 g = new Vec3(radius, radius, radius);
        Vec3 h = new Vec3(-radius, radius, radius);
        quad(out, matrix, a, b, c, d, color, alpha);
        quad(out, matrix, f, e, h, g, color, alpha);
        quad(out, matrix, e, a, d, h, color, alpha);
        quad(out, matrix, b, f, g, c, color, alpha);
        quad(out, matrix, d, c, g, h, color, alpha);
        quad(out, matrix, e, f, b, a, color, alpha);
    }

    /**
     * Emits four vertices in the given order, so each caller passes corners in winding order
     * around the face.
     */
    private static void quad(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int color, int alpha) {
        vertex(out, matrix, a, color, alpha);
        vertex(out, matrix, b, color, alpha);
        vertex(out, matrix, c, color, alpha);
        vertex(out, matrix, d, color, alpha);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 at, int color, int alpha) {
        out.m_252986_(matrix, (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha)
                .m_5752_();
    }
}
