/*
 * Builds clay shapes out of spheres and tubes drawn through JutsuEffectRenderer into the caller's
 * vertex consumer. lump wraps one sphere in a local pose change, so each blob gets its own place
 * and stretch. bird draws a fixed model whose wings move with time. render picks one
 * JutsuVisuals.Shape and uses progress to animate the mine and blast shapes. Nothing is kept
 * between calls.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.JutsuVisuals;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Procedural clay models: the clay bird plus bomb, effigy, mine, bind and blast shapes. */
public final class BakutonRenderer {
    /**
     * The body colour and two detail colours shared by every shape below.
     */
    private static final int CLAY = 0xEFE5CE, SHADE = 0xB9A98D, DARK = 0x4B4236;

    /**
     * The constructor is private because the class only holds static drawing methods.
     */
    private BakutonRenderer() {
    }

    /**
     * Draws a sphere of radius 1 at the origin, so its place and per-axis size come only from the
     * pose calls made with x, y, z and sx, sy, sz. The calls before and after the draw bracket
     * that change, so the caller's pose is the same on return.
     */
    private static void lump(PoseStack pose, VertexConsumer out, double x, double y, double z, float sx, float sy, float sz, int color, int alpha) {
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        pose.m_85841_(sx, sy, sz);
        JutsuEffectRenderer.sphere(out, pose.m_85850_().m_252922_(), Vec3.f_82478_, 1.0D, color, alpha);
        pose.m_85849_();
    }

    public static void bird(PoseStack pose, VertexConsumer out, float time) {
        lump(pose, out, 0.0D, 0.0D, 0.0D, 0.17F, 0.16F, 0.40F, CLAY, 255);
        lump(pose, out, 0.0D, 0.12D, 0.35D, 0.15F, 0.15F, 0.18F, CLAY, 255);
        lump(pose, out, 0.0D, 0.09D, 0.52D, 0.07F, 0.05F, 0.14F, SHADE, 255);
        // Each pass mirrors the eye, three wing tubes and a rear tube onto the left (-1) or right
        // (+1) side.
        for (int sign : new int[]{-1, 1}) {
            lump(pose, out, sign * 0.12D, 0.18D, 0.43D, 0.025F, 0.035F, 0.03F, DARK, 255);
            // The tips rise and fall by at most 0.25 with time, and both sides use the same value,
            // so the wings move in step.
            double flap = Math.sin(time * 0.55D) * 0.25D;
            for (int feather = 0; feather < 3; feather++) {
                // Feathers step back 0.12 at the root and shorten toward the rear. Feather 0 runs
                // from z 0.12 to a tip at x ±0.70, z -0.12. Feather 2 runs from z -0.12 to a tip
                // at x ±0.54, z -0.30.
                Vec3 root = new Vec3(sign * 0.13D, 0.0D, 0.12D - feather * 0.12D);
                Vec3 tip = new Vec3(sign * (0.70D - feather * 0.08D), flap, -0.12D - feather * 0.09D);
                JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), root, tip, 0.065D, CLAY, 255);
            }
            JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), new Vec3(0.0D, 0.0D, -0.30D), new Vec3(sign * 0.18D, 0.05D, -0.62D), 0.055D, CLAY, 255);
        }
    }

    /**
     * m is read once before the switch. Tube calls use m directly, so they stay in the caller's
     * frame and ignore the per-lump changes. Shapes not listed fall to the empty default and draw
     * nothing.
     */
    public static void render(PoseStack pose, VertexConsumer out, JutsuVisuals.Shape shape, int alpha, float time, float progress) {
        Matrix4f m = pose.m_85850_().m_252922_();
        switch (shape) {
            case CLAY_BOMB -> {
                lump(pose, out, 0.0D, 0.0D, 0.0D, 0.65F, 0.90F, 0.55F, CLAY, alpha);
                lump(pose, out, 0.0D, 0.95D, 0.0D, 0.36F, 0.34F, 0.32F, CLAY, alpha);
                for (int sign : new int[]{-1, 1}) {
                    JutsuEffectRenderer.tube(out, m, new Vec3(sign * 0.40D, 0.40D, 0.0D), new Vec3(sign * 1.20D, 0.75D, 0.0D), 0.17D, CLAY, alpha);
                    lump(pose, out, sign * 0.16D, 1.00D, 0.30D, 0.06F, 0.08F, 0.035F, DARK, alpha);
                    JutsuEffectRenderer.tube(out, m, new Vec3(sign * 0.20D, 1.20D, 0.0D), new Vec3(sign * 0.50D, 1.65D, 0.0D), 0.07D, CLAY, alpha);
                }
                // Three thin bands cross the front at z 0.50, at heights 0.25, -0.05 and -0.35.
                for (int i = 0; i < 3; i++) {
                    JutsuEffectRenderer.tube(out, m, new Vec3(-0.40D, 0.25D - i * 0.30D, 0.50D), new Vec3(0.40D, 0.25D - i * 0.30D, 0.50D), 0.025D, SHADE, alpha);
                }
            }
            case CLAY_EFFIGY -> {
                lump(pose, out, 0.0D, 1.05D, 0.0D, 0.40F, 0.65F, 0.27F, CLAY, alpha);
                lump(pose, out, 0.0D, 1.95D, 0.0D, 0.28F, 0.32F, 0.26F, CLAY, alpha);
                for (int sign : new int[]{-1, 1}) {
                    JutsuEffectRenderer.tube(out, m, new Vec3(sign * 0.32D, 1.50D, 0.0D), new Vec3(sign * 0.62D, 0.65D, 0.05D), 0.16D, CLAY, alpha);
                    JutsuEffectRenderer.tube(out, m, new Vec3(sign * 0.18D, 0.65D, 0.0D), new Vec3(sign * 0.22D, 0.0D, 0.0D), 0.17D, CLAY, alpha);
                    lump(pose, out, sign * 0.10D, 2.00D, 0.25D, 0.035F, 0.035F, 0.020F, DARK, alpha);
                }
                lump(pose, out, -0.16D, 2.15D, 0.03D, 0.25F, 0.18F, 0.30F, SHADE, alpha);
            }
            case CLAY_MINE -> {
                // The body sinks as progress grows: at progress 0 it sits at y 0, and at progress
                // 1 it sits at y -0.25.
                lump(pose, out, 0.0D, -progress * 0.25D, 0.0D, 0.80F, 0.40F, 0.80F, CLAY, alpha);
                for (int i = 0; i < 6; i++) {
                    // Six spokes 60 degrees apart, each ending one unit out at y -0.05.
                    double a = i * Math.PI / 3.0D;
                    JutsuEffectRenderer.tube(out, m, Vec3.f_82478_, new Vec3(Math.cos(a), -0.05D, Math.sin(a)), 0.10D, CLAY, alpha);
                }
            }
            case CLAY_BIND -> {
                for (int i = 0; i < 7; i++) {
                    // Each lump turns 0.65π (117 degrees) further and rises 0.20, so the seven
                    // lumps form a spiral of radius 0.35 from y 0.15 to y 1.35.
                    double a = i * Math.PI * 0.65D;
                    lump(pose, out, Math.cos(a) * 0.35D, 0.15D + i * 0.20D, Math.sin(a) * 0.35D, 0.26F, 0.20F, 0.25F, CLAY, alpha);
                }
            }
            case CLAY_BLAST -> {
                // The radius grows linearly from 0.15 at progress 0 to 1.0 at progress 1, so at
                // 0.5 it is 0.575. The sphere colour switches once progress reaches 0.25. Alpha is
                // halved with integer division, so 255 becomes 127.
                double radius = 0.15D + 0.85D * progress;
                JutsuEffectRenderer.sphere(out, m, Vec3.f_82478_, radius, progress < 0.25D ? 0xFFF3CE : 0xE88137, alpha / 2);
                for (int i = 0; i < 10; i++) {
                    // Ten lumps 36 degrees apart sit on the sphere's equator ring and lift by half
                    // of progress.
                    double a = i * Math.PI / 5.0D;
                    lump(pose, out, Math.cos(a) * radius, progress * 0.5D, Math.sin(a) * radius, 0.16F, 0.20F, 0.16F, 0x736A61, alpha / 2);
                }
            }
            default -> {
            }
        }
    }
}
