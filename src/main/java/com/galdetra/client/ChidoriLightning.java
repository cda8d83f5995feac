package com.galdetra.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Segmented, jagged lightning bolts and pulsing charge balls for chakra
 *  lightning effects.
 *
 *  Each bolt segment is drawn in three layers: a wide faint halo, a brighter
 *  body, and a thin core in the core color so the bolt reads as having a hot
 *  center, not a uniform tube. The jitter comes from offsetting each
 *  intermediate point perpendicular to the bolt's direction, with one short
 *  fork partway along. */
public final class ChidoriLightning {

    private ChidoriLightning() {}

    /** Charge ball with arcs; {@code onyx} switches to the dark palette and
     *  a different arc seed. */
    public static void charge(VertexConsumer out, Matrix4f mat, float r, float t, boolean onyx) {
        int colorInner = onyx ? 0x25202F : 0x159DFF;
        int colorOuter = onyx ? 0xA897BB : 0xE8FFFF;
        charge(out, mat, r, t, colorInner, colorOuter, onyx ? 91 : 17);
    }

    /** Same shape in Kamui colors. */
    public static void kamuiCharge(VertexConsumer out, Matrix4f mat, float r, float t) {
        charge(out, mat, r, t, 0x08060D, 0x30283C, 137);
    }

    private static void charge(VertexConsumer out, Matrix4f mat, float r, float t,
                                int colorInner, int colorOuter, int seed) {
        // The two outer spheres pulse between 0.93 and 1.07 of their size. The innermost sphere
        // keeps a fixed radius of r * 0.16.
        double pulse = 1.0 + Math.sin(t * 0.47) * 0.07;
        JutsuEffectRenderer.sphere(out, mat, Vec3.f_82478_, r * 0.65 * pulse, colorInner, 45);
        JutsuEffectRenderer.sphere(out, mat, Vec3.f_82478_, r * 0.32 * pulse, colorInner, 170);
        JutsuEffectRenderer.sphere(out, mat, Vec3.f_82478_, r * 0.16, colorOuter, 245);
        RandomSource rand = RandomSource.m_216335_(seed);
        for (int i = 0; i < 10; i++) {
            // Each arc repeats every 6 time units. The i * 2.7 offset staggers the arcs so they
            // don't all flare at once. For example, at t = 0 arc 1 has loopT = 0.45.
            float loopT = (t + i * 2.7f) / 6.0f;
            double phase = loopT - Math.floor(loopT);
            // Emission rises 0 to 1 and back to 0 over one cycle, so each arc grows and retracts.
            // Its reach runs from 0.72r up to at most 2.62r.
            double emission = Math.sin(Math.PI * phase);
            // Re-seed per arc and per cycle so each arc keeps its shape for one cycle.
            rand.m_188584_((long) Math.floor(loopT) * 73_428_767L + seed + i * 34_123L);
            // Arcs are spaced 0.2π apart, so ten of them cover a full turn. Each also gets up to
            // 0.4 rad of random spread.
            double theta = i * Math.PI * 0.2 + rand.m_188500_() * 0.4;
            Vec3 direction = new Vec3(Math.cos(theta), rand.m_188500_() * 1.6 - 0.8,
                    Math.sin(theta)).m_82541_();
            Vec3 from = direction.m_82490_(r * 0.18);
            Vec3 to = direction.m_82490_(r * (0.72 + emission * (1.1 + rand.m_188500_() * 0.8)));
            bolt(out, mat, from, to, r * (0.032 + 0.03 * emission),
                    colorInner, colorOuter, rand, true);
        }
    }

    /** {@code fork} controls whether this segment may spawn its own short
     *  sub-bolt mid-length — kept false for the recursive sub-call so the
     *  branching doesn't keep compounding indefinitely. */
    public static void bolt(VertexConsumer out, Matrix4f mat, Vec3 from, Vec3 to,
                             double width, int outerColor, int coreColor,
                             RandomSource rand, boolean fork) {
        Vec3 span = to.m_82546_(from);
        double length = span.m_82553_();
        // A near-zero span has no usable direction, so nothing is drawn.
        if (length < 0.0001) return;
        // When the span is almost vertical, the X axis is used as the helper instead of Y. This
        // keeps the sideways axis from collapsing.
        Vec3 side = span.m_82537_(Math.abs(span.f_82480_ / length) > 0.95
                ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 plane = span.m_82541_().m_82537_(side);
        final int steps = 5;
        Vec3 prev = from;
        for (int i = 1; i <= steps; i++) {
            Vec3 mid = from.m_82549_(span.m_82490_(i / (double) steps));
            // The last point is not jittered, so the bolt always ends exactly at to.
            if (i < steps) {
                double offset = (rand.m_188500_() - 0.5) * length * 0.28;
                double vertical = (rand.m_188500_() - 0.5) * length * 0.28;
                mid = mid.m_82549_(side.m_82490_(offset)).m_82549_(plane.m_82490_(vertical));
            }
            // Taper runs from 0.88 on the first segment down to 0.40 on the fifth. Raising steps
            // past 8 would make it zero or negative.
            double taper = 1.0 - i * 0.12;
            JutsuEffectRenderer.tube(out, mat, prev, mid, width * 2.5 * taper, outerColor, 45);
            JutsuEffectRenderer.tube(out, mat, prev, mid, width * taper, outerColor, 190);
            JutsuEffectRenderer.tube(out, mat, prev, mid, width * 0.3 * taper, coreColor, 250);
            // The branch draws from the same rand, so it shifts the jitter of the parent's
            // remaining segments.
            if (fork && i == 3) {
                Vec3 branchTip = mid.m_82549_(span.m_82490_(0.3)).m_82549_(side.m_82490_(length * 0.3));
                bolt(out, mat, mid, branchTip, width * 0.55, outerColor, coreColor, rand, false);
            }
            prev = mid;
        }
    }

}
