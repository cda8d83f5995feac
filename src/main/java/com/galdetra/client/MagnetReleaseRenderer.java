/*
 * Draws the magnet and sand jutsu effects as low-poly geometry, with one extra rasengan variant.
 * render first checks supports, then sets a fade alpha, then turns the pose for shapes that travel
 * toward a target. It then builds that shape from helpers: shard for pyramids, grains for orbiting
 * specks and JutsuEffectRenderer.quad for raw faces. Hail patterns are cached per effect in a
 * WeakHashMap, so an entry lasts only while its effect key is still referenced elsewhere.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.IronSandHailGeometry;
import com.galdetra.JutsuVisuals;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class MagnetReleaseRenderer {
    private static final int IRON = 0x272C36;
    private static final int EDGE = 0x78818C;
    private static final int GOLD = 0xC59428;
    // Hail patterns are built once per effect and clipped against the terrain at creation.
    private static final Map<JutsuVisuals.Effect, IronSandHailGeometry.Pattern> HAIL = new WeakHashMap<>();

    private MagnetReleaseRenderer() {
    }

    /**
     * Returns false without touching pose or out for shapes outside supports, and true otherwise.
     * With ticks 20 and age 18.5 the fade gives 235 * 1.5 / 3, which is 117.
     */
    public static boolean render(PoseStack pose, VertexConsumer out, JutsuVisuals.Effect e, float age, float tick) {
        if (!supports(e.shape())) {
            return false;
        }
        // Fades out over the last few ticks of the effect.
        int a = (int) (235f * Math.min(1f, (e.ticks() - age) / Math.min(3f, e.ticks())));
        Vec3 delta = e.to().m_82546_(e.from());
        // Only these four shapes get the two rotations. The shapes are built so that they extend
        // along local +z.
        boolean directed = switch (e.shape()) {
            case IRON_SAND_NEEDLES, IRON_SAND_ASSAULT, IRON_SAND_HAIL, GOLD_DUST_WAVE -> true;
            default -> false;
        };
        if (directed) {
            // If delta's m_82556_ is at most 1.0e-6, meaning from and to coincide, e.direction()
            // sets the heading instead.
            Vec3 d = delta.m_82556_() > 1.0e-6D ? delta : e.direction();
            pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(d.f_82479_, d.f_82481_)));
            pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan2(d.f_82480_, d.m_165924_())));
        }
        // Only these two shapes are scaled as a whole by size. The others use e.size() directly
        // inside their coordinates.
        if (e.shape() == JutsuVisuals.Shape.IRON_SAND_NEEDLES || e.shape() == JutsuVisuals.Shape.IRON_SAND_ASSAULT) {
            pose.m_85841_(e.size(), e.size(), e.size());
        }
        Matrix4f m = pose.m_85850_().m_252922_();
        switch (e.shape()) {
            case IRON_SAND_NEEDLES -> {
                for (int i = 0; i < 3; i++) {
                    shard(out, m, new Vec3((i - 1) * 0.12D, Math.sin(i * 3) * 0.12D, 0), new Vec3((i - 1) * 0.12D, 0, 0.75D), 0.045D, IRON, a);
                }
                grains(out, m, Vec3.f_82478_, 0.24D, tick, IRON, a, 9);
            }
            case IRON_SAND_ASSAULT -> {
                // The assault spins with tick, so the matrix is read again after the rotation
                // rather than reusing m.
                pose.m_252781_(Axis.f_252403_.m_252961_(tick * 0.05f));
                shard(out, pose.m_85850_().m_252922_(), new Vec3(0, 0, -0.8D), new Vec3(0, 0, 1.7D), 0.85D, IRON, a);
                grains(out, pose.m_85850_().m_252922_(), Vec3.f_82478_, 1.05D, tick, EDGE, a, 28);
            }
            case IRON_SAND_HAIL -> {
                // The hail reach is capped at 12 whatever the distance between the endpoints.
                double length = Math.min(12, delta.m_82553_());
                // The pattern is built on the first frame for this effect and reused afterwards.
                // If no client level exists at that moment, the unclipped pattern is stored and
                // kept.
                IronSandHailGeometry.Pattern pattern = HAIL.computeIfAbsent(e, v -> {
                    IronSandHailGeometry.Pattern p = new IronSandHailGeometry.Pattern(v.from(), v.to(), v.direction(), v.size());
                    Minecraft mc = Minecraft.m_91087_();
                    if (mc != null && mc.f_91073_ != null) {
                        p.clipToTerrain(mc.f_91073_, null);
                    }
                    return p;
                });
                // There are 48 stones, each hidden while the pattern reports it not visible at
                // this age. Every fourth stone uses the lighter EDGE colour.
                for (int i = 0; i < 48; i++) {
                    if (!pattern.visible(i, age)) {
                        continue;
                    }
                    Vec3[] v = IronSandHailGeometry.localVertices(i, length, e.size(), age);
                    int c = i % 4 == 0 ? EDGE : IRON;
                    for (int f = 0; f < 4; f++) {
                        // v[0] to v[3] form the base and v[4] is the apex. Each side face repeats
                        // the apex, so it renders as a triangle, and alternate faces are darkened.
                        JutsuEffectRenderer.quad(out, m, v[f], v[(f + 1) & 3], v[4], v[4],
                                f % 2 == 0 ? c : shade(c), a);
                    }
                    JutsuEffectRenderer.quad(out, m, v[3], v[2], v[1], v[0], shade(c), a);
                }
            }
            case GOLD_DUST_WAVE -> {
                // The nose moves out linearly and reaches the full length at age 14. With len 10
                // and age 7, nose is 5.
                double reach = Math.min(1, age / 14f);
                double len = delta.m_82553_();
                double nose = len * reach;
                for (int i = 0; i < 18; i++) {
                    // i from 0 to 17 puts the 18 blades at x from -1.105 to 1.105, symmetric about
                    // the centre. Each crest swings between 0.4 and 2.0.
                    double x = (i - 8.5D) * 0.13D;
                    double crest = 1.2D + 0.8D * Math.cos(i * 0.3D + tick * .12D);
                    Vec3 base = new Vec3(x, -0.35D, nose - 1.0D);
                    Vec3 tip = new Vec3(x, crest, nose);
                    shard(out, m, base, tip, 0.18D, i % 3 == 0 ? 0xE8C058 : GOLD, a);
                }
                grains(out, m, new Vec3(0, 0.6D, nose), 1.2D, tick, GOLD, a, 30);
            }
            case IRON_SAND_BRANCHES -> {
                for (int i = 0; i < 12; i++) {
                    // There are twelve branches at 30-degree steps, rooted on a circle of 0.9 ×
                    // size.
                    double ang = i * Math.PI / 6.0D;
                    Vec3 root = new Vec3(Math.cos(ang) * e.size() * 0.9D, 0, Math.sin(ang) * e.size() * 0.9D);
                    Vec3 mid = root.m_82490_(0.6D).m_82520_(0, 1.4D + (i % 3) * 0.4D, 0);
                    // The tip is turned 0.9 rad from its root and pulled in to 0.3 × size at
                    // height 3.0 or 3.7, so the branches twist together overhead.
                    Vec3 tip = new Vec3(Math.cos(ang + 0.9D) * e.size() * 0.3D, 3.0D + (i % 2) * 0.7D, Math.sin(ang + .9D) * e.size() * 0.3D);
                    shard(out, m, root, mid, 0.16D, IRON, a);
                    shard(out, m, mid, tip, 0.12D, IRON, a);
                    // A short EDGE twig juts sideways from each midpoint.
                    shard(out, m, mid, mid.m_82520_(Math.cos(ang + 1.0D) * 1.3D, 0.5D, Math.sin(ang + 1) * 1.3D), 0.09D, EDGE, a);
                }
            }
            case MAGNETIC_ANCHOR -> {
                // The rings sit at y 0.15, 0.55 and 0.95, with radii size, 0.88 × size and 0.76 ×
                // size. Even rings turn one way and odd rings the other.
                for (int ring = 0; ring < 3; ring++) {
                    double y = 0.15D + ring * 0.4D;
                    double r = e.size() * (1 - ring * 0.12D);
                    for (int i = 0; i < 24; i++) {
                        double ang = i * Math.PI / 12.0D + tick * .04D * (ring % 2 == 0 ? 1 : -1);
                        Vec3 p = new Vec3(Math.cos(ang) * r, y, Math.sin(ang) * r);
                        shard(out, m, p, p.m_82520_(0, 0.1D, 0), 0.055D, i % 4 == 0 ? EDGE : IRON, a);
                    }
                }
                // Eight spokes lean inward from 1.3 × size at the ground to 0.65 × size at height
                // 0.8.
                for (int i = 0; i < 8; i++) {
                    double ang = i * Math.PI / 4.0D;
                    shard(out, m, new Vec3(Math.cos(ang) * e.size() * 1.3D, 0, Math.sin(ang) * e.size() * 1.3D),
                            new Vec3(Math.cos(ang) * e.size() * 0.65D, 0.8D, Math.sin(ang) * e.size() * 0.65D), 0.10D, IRON, a);
                }
            }
            case GOLD_DUST_WALL -> {
                for (int i = 0; i < 12; i++) {
                    for (int j = 0; j < 12; j++) {
                        // The tiles are 0.42 wide on a 5/12 pitch, so they overlap slightly and
                        // span -2.5 to about 2.503. Their y ripples between -0.10 and -0.02.
                        double x = -2.5D + i * 5.0D / 12;
                        double z = -2.5D + j * 5.0D / 12;
                        double y = -0.06D - 0.04D * Math.sin(tick * .15D + i * .8D + j * .5D);
                        JutsuEffectRenderer.quad(out, m, new Vec3(x, y, z), new Vec3(x + .42D, y, z), new Vec3(x + .42D, y, z + .42D),
                                new Vec3(x, y, z + .42D), (i + j) % 3 == 0 ? 0xF4D46B : GOLD, a);
                    }
                }
                grains(out, m, new Vec3(0, -0.15D, 0), 2.35D, tick, GOLD, a, 40);
            }
            default -> {
            }
        }
        return true;
    }

    /**
     * This must list the same shapes that render draws, because render relies on it to reject the
     * rest.
     */
    public static boolean supports(JutsuVisuals.Shape shape) {
        return switch (shape) {
            case IRON_SAND_NEEDLES, IRON_SAND_ASSAULT, IRON_SAND_HAIL, GOLD_DUST_WAVE,
                    IRON_SAND_BRANCHES, MAGNETIC_ANCHOR, GOLD_DUST_WALL -> true;
            default -> false;
        };
    }

    /**
     * Draws the shared rasengan in these colours, then adds a spinning cage applied between
     * m_85836_ and m_85849_.
     */
    public static void rasengan(PoseStack pose, VertexConsumer out, float tick) {
        JutsuEffectRenderer.rasengan(pose, out, 0xD2B477, 0x243C69, 230, tick);
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252961_(tick * 0.035f));
        Matrix4f m = pose.m_85850_().m_252922_();
        for (int band = 0; band < 3; band++) {
            for (int i = 0; i < 24; i++) {
                double a = i * Math.PI / 12.0D;
                double y = (band - 1) * 0.18D;
                // The radius keeps each band on a sphere of 0.49. With y at 0.18, r is about
                // 0.456.
                double r = Math.sqrt(0.49D * 0.49D - y * y);
                Vec3 p = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
                // Each segment spans 0.15 rad of a 0.262 rad step, so each band is dashed.
                Vec3 q = new Vec3(Math.cos(a + 0.15D) * r, y, Math.sin(a + 0.15D) * r);
                JutsuEffectRenderer.tube(out, m, p, q, 0.025D, 0x172C50, 245);
                // Every third dash also gets a short vertical spike.
                if (i % 3 == 0) {
                    JutsuEffectRenderer.tube(out, m, q, q.m_82520_(0, 0.1D, 0), 0.023D, 0x172C50, 245);
                }
            }
        }
        grains(out, m, Vec3.f_82478_, 0.68D, tick, 0xC6A268, 230, 32);
        pose.m_85849_();
    }

    private static void grains(VertexConsumer out, Matrix4f m, Vec3 c, double radius, float tick, int rgb, int a, int count) {
        for (int i = 0; i < count; i++) {
            // Golden-angle spacing spreads the grains evenly around the center.
            double ang = i * 2.39996D + tick * .07D;
            // Height swings within ±0.45 × radius, so the grains form a band rather than a flat
            // ring.
            double h = Math.sin(i * 1.7D + tick * .03D) * radius * .45D;
            Vec3 p = c.m_82520_(Math.cos(ang) * radius, h, Math.sin(ang) * radius);
            // Every grain is a tiny shard with the same fixed tilt.
            shard(out, m, p, p.m_82520_(0.015D, 0.065D, 0.025D), 0.025D, rgb, a);
        }
    }

    // Four-sided pyramid from a square base around a to the point b.
    private static void shard(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double width, int rgb, int alpha) {
        // The helper vector changes when axis's f_82480_ magnitude exceeds 0.9, so the two are
        // never close to parallel.
        Vec3 axis = b.m_82546_(a).m_82541_();
        Vec3 side = axis.m_82537_(Math.abs(axis.f_82480_) > 0.9D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_().m_82490_(width);
        Vec3 up = axis.m_82537_(side).m_82541_().m_82490_(width);
        // The base corners are a ± side and a ± up, forming a square of half-diagonal width around
        // a.
        Vec3[] v = {a.m_82549_(side), a.m_82549_(up), a.m_82546_(side), a.m_82546_(up)};
        for (int i = 0; i < 4; i++) {
            JutsuEffectRenderer.quad(out, m, v[i], v[(i + 1) & 3], b, b, i % 2 == 0 ? rgb : shade(rgb), alpha);
        }
        // The base face lists its corners in reverse order relative to the side faces.
        JutsuEffectRenderer.quad(out, m, v[3], v[2], v[1], v[0], shade(rgb), alpha);
    }

    private static int shade(int rgb) {
        // Each channel is scaled to 3/4 with integer division. For example, 0x272C36 becomes
        // 0x1D2128.
        return (((rgb >> 16) & 0xff) * 3 / 4) << 16 | (((rgb >> 8) & 0xff) * 3 / 4) << 8 | ((rgb & 0xff) * 3 / 4);
    }
}
