/*
 * Builds a procedural swimming shark from quads and tubes drawn through JutsuEffectRenderer in the
 * caller's current pose. shark builds a ring-sectioned body from the BODY table, then adds fins,
 * eyes, slits and a split tail. Each vertex's x is shifted by sway, so the whole figure bends
 * together as time advances, and mix tints each piece from the caller's base colour.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class AquaticTechniqueMeshes {
    private AquaticTechniqueMeshes() {
    }

    /**
     * Each row is a cross-section of {z, half-width, half-height}, from the nose at 0.90 to the
     * tail at -1.15; neighbouring rows are joined, so nine rows give eight segments of 16 quads.
     */
    private static final double[][] BODY = {
            {0.90, 0.015, 0.025}, {0.75, 0.18, 0.17}, {0.50, 0.28, 0.25},
            {0.15, 0.31, 0.28}, {-0.20, 0.28, 0.26}, {-0.50, 0.22, 0.21},
            {-0.78, 0.14, 0.14}, {-1.02, 0.075, 0.09}, {-1.15, 0.04, 0.06}
    };

    public static void shark(PoseStack pose, VertexConsumer consumer, int base, float time) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        int radial = 16;
        for (int of = 0; of < BODY.length - 1; of++) {
            for (int r = 0; r < radial; r++) {
                double angle0 = r * Math.PI * 2.0D / radial;
                double angle1 = (r + 1) * Math.PI * 2.0D / radial;
                double side = Math.sin((angle0 + angle1) / 2.0D);
                // The sine of the mid angle picks the tint. Quads well below the midline blend
                // toward 0xD4F1F4: for r = 11 the sine is about -0.98, giving an amount of about
                // 0.66. Upper quads blend toward 0x123F68 by at most 0.25.
                int color = side < -0.35D ? mix(base, 0xD4F1F4, (-side - 0.35D) * 1.05D)
                        : mix(base, 0x123F68, Math.max(0.0D, side) * 0.25D);
                JutsuEffectRenderer.quad(consumer, matrix, body(of, angle0, time), body(of, angle1, time),
                        body(of + 1, angle1, time), body(of + 1, angle0, time), color, 0xCD);
            }
        }

        Vec3 dorsalFront = new Vec3(sway(0.15D, time), 0.24D, 0.23D);
        Vec3 dorsalTop = new Vec3(sway(-0.12D, time), 0.64D, -0.13D);
        Vec3 dorsalBack = new Vec3(sway(-0.46D, time), 0.20D, -0.46D);
        // Repeating the last vertex collapses the quad into a triangle; the pelvic fins below
        // repeat their first vertex for the same effect.
        JutsuEffectRenderer.quad(consumer, matrix, dorsalFront, dorsalTop, dorsalBack, dorsalBack,
                mix(base, 0xB5ECF7, 0.12D), 0xE1);
        for (int side : new int[]{-1, 1}) {
            Vec3 root = new Vec3(side * 0.24D + sway(0.20D, time), -0.07D, 0.22D);
            Vec3 outer = new Vec3(side * 0.67D + sway(-0.18D, time), -0.20D, -0.19D);
            Vec3 rear = new Vec3(side * 0.22D + sway(-0.47D, time), -0.15D, -0.47D);
            JutsuEffectRenderer.quad(consumer, matrix, root, outer, rear, rear,
                    mix(base, 0x9DDBEF, 0.18D), 0xE1);
            Vec3 pelvic = new Vec3(side * 0.13D + sway(-0.73D, time), -0.06D, -0.73D);
            JutsuEffectRenderer.quad(consumer, matrix, pelvic, new Vec3(side * 0.30D + sway(-0.90D, time), -0.19D, -0.98D),
                    new Vec3(side * 0.07D + sway(-1.05D, time), -0.08D, -1.05D), pelvic, base, 0xD2);
            double eyeX = side * 0.212D + sway(0.69D, time);
            Vec3 eye = new Vec3(eyeX, 0.075D, 0.69D);
            JutsuEffectRenderer.quad(consumer, matrix, eye.m_82520_(0.0D, -0.024D, -0.024D), eye.m_82520_(0.0D, 0.026D, -0.015D),
                    eye.m_82520_(0.0D, 0.018D, 0.024D), eye.m_82520_(0.0D, -0.020D, 0.028D), 0x112C42, 0xFA);
            JutsuEffectRenderer.tube(consumer, matrix, eye.m_82520_(side * 0.003D, 0.010D, 0.005D),
                    eye.m_82520_(side * 0.003D, 0.017D, 0.008D), 0.006D, 0xE7FAFF, 0xEB);
            for (int slit = 0; slit < 3; slit++) {
                double z = 0.42D - slit * 0.105D;
                Vec3 top = new Vec3(side * 0.311D + sway(z, time), 0.045D, z);
                Vec3 bottom = new Vec3(side * 0.300D + sway(z - 0.035D, time), -0.105D, z - 0.035D);
                JutsuEffectRenderer.tube(consumer, matrix, top, bottom, 0.007D, mix(base, 0x123A56, 0.63D), 0xD7);
            }
            JutsuEffectRenderer.tube(consumer, matrix, new Vec3(side * 0.090D + sway(0.82D, time), -0.07D, 0.82D),
                    new Vec3(side * 0.215D + sway(0.66D, time), -0.095D, 0.66D), 0.008D, 0x235879, 0xD2);
        }
        // The tail points scale the sway by 1.12 and 1.20, pushing the fin tips past the body's
        // own bend; the upper lobe is tinted lighter and the lower keeps the base colour.
        double tailSway = sway(-1.15D, time);
        Vec3 root = new Vec3(tailSway, 0.0D, -1.05D);
        Vec3 stem = new Vec3(tailSway * 1.12D, 0.0D, -1.32D);
        Vec3 up = new Vec3(tailSway * 1.20D, 0.51D, -1.49D);
        Vec3 down = new Vec3(tailSway * 1.20D, -0.36D, -1.46D);
        Vec3 notch = new Vec3(tailSway * 1.20D, 0.015D, -1.38D);
        JutsuEffectRenderer.quad(consumer, matrix, root, up, notch, stem, mix(base, 0xA5DEED, 0.12D), 0xE1);
        JutsuEffectRenderer.quad(consumer, matrix, root, stem, notch, down, base, 0xE1);
    }

    private static Vec3 body(int index, double angle, float time) {
        double[] b = BODY[index];
        // Sway is taken at the ring's z, so each ring slides sideways as a whole rather than
        // deforming.
        return new Vec3(Math.cos(angle) * b[1] + sway(b[0], time), Math.sin(angle) * b[2], b[0]);
    }

    private static double sway(double z, float time) {
        // Weight is zero from z 0.85 forward, so the nose stays still, and it grows toward the
        // tail: at z -1.15 it is 1.0 and the amplitude reaches 0.11, while at z 0.15 it is 0.35,
        // giving about 0.013. The z term in the phase makes the wave travel along the body.
        double weight = Math.max(0.0D, (0.85D - z) / 2.0D);
        return Math.sin(time * 0.24D + z * 2.8D) * weight * weight * 0.11D;
    }

    private static int mix(int rgb, int other, double amount) {
        // The amount is clamped to 0–1, and each channel is blended linearly and then truncated,
        // with no alpha kept; mix(0x000000, 0xD4F1F4, 0.5) gives 0x6A787A.
        amount = Math.max(0.0D, Math.min(1.0D, amount));
        int r = (int) (((rgb >> 16) & 255) * (1 - amount) + ((other >> 16) & 255) * amount);
        int g = (int) (((rgb >> 8) & 255) * (1 - amount) + ((other >> 8) & 255) * amount);
        int b = (int) ((rgb & 255) * (1 - amount) + (other & 255) * amount);
        return r << 16 | g << 8 | b;
    }
}
