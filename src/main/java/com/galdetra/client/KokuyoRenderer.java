/*
 * Draws jagged dark crystal shards, built from quads and thin tubes, into a vertex consumer for
 * world effects, model limbs and a held weapon. Every layout is built from the six-faced shard
 * routine, and crack lines are added for broken or glowing states. render picks a layout from the
 * effect shape, scales the pose by the effect size and reads a 0–1 phase from the effect's colour
 * value. limb and weapon push and pop their own pose entries. armorVertices wraps a buffer so that
 * every four vertices become one quad with a shared face normal and a fixed atlas texture
 * coordinate.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.JutsuVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class KokuyoRenderer {
    private KokuyoRenderer() {}
    /**
     * The holder class delays building the render type until the first call to armorMaterial, not
     * when KokuyoRenderer itself loads.
     */
    private static final class ArmorMaterial {
        static final RenderType TYPE = RenderType.m_110446_(TextureAtlas.f_118259_);
    }

    public static RenderType armorMaterial() {
        return ArmorMaterial.TYPE;
    }

    /**
     * Every armor vertex reuses one texture coordinate from this block sprite, taken at offset 8
     * on each axis, so the visible shade comes from the vertex colours.
     */
    private static final ResourceLocation ARMOR_PIGMENT = new ResourceLocation("minecraft", "block/white_concrete");

    /**
     * The returned consumer holds vertices until four have been ended, so callers must submit
     * whole quads. The sprite is looked up again on every call.
     */
    public static VertexConsumer armorVertices(MultiBufferSource buffers, int packedLight) {
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(TextureAtlas.f_118259_)
                .apply(ARMOR_PIGMENT);
        return new ArmorVertices(buffers.m_6299_(armorMaterial()), sprite.m_118367_(8.0D), sprite.m_118393_(8.0D), packedLight);
    }

    /**
     * Any shape whose enum name begins with KOKUYO_ is accepted. render returns false for all
     * other shapes.
     */
    public static boolean supports(JutsuVisuals.Shape shape) {
        return shape.name().startsWith("KOKUYO_");
    }

    /**
     * Only these two shapes get the spiral shell layout in render instead of the burst or ground
     * layouts.
     */
    public static boolean attached(JutsuVisuals.Shape shape) {
        return shape == JutsuVisuals.Shape.KOKUYO_BODY
                || shape == JutsuVisuals.Shape.KOKUYO_ARMOR;
    }

    /**
     * This public entry always draws the glint accents. Only the private overload can turn them
     * off, which the armor paths do.
     */
    public static void shard(PoseStack pose, VertexConsumer out, Vec3 base, Vec3 tip,
                             double radius, float time, int seed, int alpha) {
        shard(pose, out, base, tip, radius, time, seed, alpha, true);
    }

    /**
     * The spike is a flattened hexagon whose vertical radius is 65% of its width. It is shrunk to
     * 65% at the base, widens to full size at a ridge 58% of the way up, then closes to the tip.
     * seed rotates the six-shade palette and picks the faces that get carved lines and the one
     * face that gets the glint.
     */
    private static void shard(PoseStack pose, VertexConsumer out, Vec3 base, Vec3 tip,
                              double radius, float time, int seed, int alpha, boolean glowingAccents) {
        Vec3 axis = tip.m_82546_(base).m_82541_();
        // The axis is crossed with world up, or with world X when the axis's vertical component
        // exceeds 0.9 in size, so the cross product never collapses to zero for near-vertical
        // shards.
        Vec3 side = axis.m_82537_(Math.abs(axis.f_82480_) > 0.9D ? new Vec3(1D, 0D, 0D)
                : new Vec3(0D, 1D, 0D)).m_82541_();
        Vec3 up = axis.m_82537_(side);
        Vec3 ridge = base.m_165921_(tip, 0.58D);
        for (int i = 0; i < 6; i++) {
            // Each step of pi/3 is one of six facets, and a and b are that facet's two edge
            // angles.
            double a = Math.PI * i / 3D;
            double b = Math.PI * (i + 1) / 3D;
            Vec3 u = side.m_82490_(Math.cos(a) * radius).m_82549_(up.m_82490_(Math.sin(a) * radius * 0.65D));
            Vec3 v = side.m_82490_(Math.cos(b) * radius).m_82549_(up.m_82490_(Math.sin(b) * radius * 0.65D));
            // For example, seed 3 with i 0 gives index 3, so shards with consecutive seeds start
            // on different shades.
            int color = switch (Math.floorMod(i + seed, 6)) {
                case 0 -> 0x050509;
                case 1 -> 0x15121E;
                case 2 -> 0x302A3A;
                case 3 -> 0x090810;
                case 4 -> 0x1C1927;
                default -> 0x100C17;
            };
            Matrix4f m = pose.m_85850_().m_252922_();
            JutsuEffectRenderer.quad(
                    out, m, base.m_82549_(u.m_82490_(0.65D)), base.m_82549_(v.m_82490_(0.65D)),
                    ridge.m_82549_(v), ridge.m_82549_(u), color, alpha);
            // Two corners placed on the tip turn this quad into the triangle that closes the
            // facet.
            JutsuEffectRenderer.quad(out, m, ridge.m_82549_(u), ridge.m_82549_(v), tip, tip, color, alpha);
            // The base cap is also drawn as a triangle: the repeated third corner makes the fourth
            // corner degenerate. It always uses a fixed darker colour.
            JutsuEffectRenderer.quad(out, m, base, base.m_82549_(v.m_82490_(0.65D)),
                    base.m_82549_(u.m_82490_(0.65D)), base.m_82549_(u.m_82490_(0.65D)), 0x08070D, alpha);

            // Two of the six faces (i+seed mod 3 is 0) get a pale scratch that starts low on the
            // face, forks toward the neighbouring edge and then toward the tip. The tube widths
            // have floors so that very small shards still show it.
            if (Math.floorMod(i + seed, 3) == 0) {
                Vec3 cut = base.m_82549_(u.m_82490_(0.66D)).m_165921_(ridge.m_82549_(u), 0.38D);
                Vec3 fork = cut.m_165921_(ridge.m_82549_(v), 0.28D);
                JutsuEffectRenderer.tube(out, m, cut, fork, Math.max(0.0015D, radius * 0.014D), 0x71627F, alpha * 2 / 3);
                JutsuEffectRenderer.tube(out, m, fork, fork.m_165921_(tip, 0.18D), Math.max(0.001D, radius * 0.008D), 0x25202E, alpha);
            }
            if (glowingAccents && i == Math.floorMod(seed, 6)) {
                // The sine term stays in -1..1, so the glint pulses between 15% and 65% of alpha.
                int glint = (int) (alpha * (0.4D + 0.25D * Math.sin(time * 0.035D + seed)));
                JutsuEffectRenderer.tube(out, m, ridge.m_82549_(u), tip, Math.max(0.002D, radius * 0.025D), 0xAAA4C4, glint);
                JutsuEffectRenderer.tube(out, m, base.m_82549_(u.m_82490_(0.66D)), ridge.m_82549_(u),
                        Math.max(0.0015D, radius * 0.014D), 0x5B516C, alpha * 2 / 3);
            }
        }
    }

    /**
     * The crack kinks at a point 48% of the way along, shifted by a fixed offset, and a short
     * branch runs sideways from there. If a to b is vertical the sideways term is zero, and the
     * branch only leans toward b. The glowing flag swaps thick dark tubes for thin bright ones.
     */
    private static void crack(PoseStack p, VertexConsumer out, Vec3 a, Vec3 b, boolean glowing) {
        Vec3 middle = a.m_165921_(b, 0.48D).m_82520_(0.04D, 0.005D, -0.05D);
        JutsuEffectRenderer.tube(out, p.m_85850_().m_252922_(), a, middle,
                glowing ? 0.012D : 0.025D, glowing ? 0xA293BD : 0x08060D, 255);
        JutsuEffectRenderer.tube(out, p.m_85850_().m_252922_(), middle, b,
                glowing ? 0.008D : 0.015D, glowing ? 0xD1BDE9 : 0x100B18, 240);
        Vec3 branch = middle.m_82549_(b.m_82546_(a).m_82537_(new Vec3(0D, 1D, 0D)).m_82490_(0.18D))
                .m_165921_(b, 0.12D);
        JutsuEffectRenderer.tube(out, p.m_85850_().m_252922_(), middle, branch,
                glowing ? 0.005D : 0.009D, glowing ? 0xC8B5E2 : 0x20172C, 210);
    }

    /**
     * Non-Kokuyo shapes return false before anything is drawn. Otherwise the pose is scaled
     * uniformly and not restored, so callers need to push first. Every shape except attached and
     * shatter first gets the ring of cracks. After that come the cracks disc, the spikes or
     * eruption, or else the closing dome.
     */
    public static boolean render(PoseStack p, VertexConsumer out, JutsuVisuals.Effect e,
                                 float age, float time) {
        if (!supports(e.shape())) {
            return false;
        }
        p.m_85841_(e.size(), e.size(), e.size());
        // The colour field is read as thousandths and clamped, so 425 gives phase 0.425 and
        // anything above 1000 gives 1.
        double phase = Math.max(0D, Math.min(1D, e.color() / 1000D));
        if (attached(e.shape())) {
            // Armor always uses 22 shards. Body uses 6 plus 3 per colour unit, capped at 12 units,
            // so colour 5 gives 21 and anything above 12 gives 42. A negative colour can bring the
            // count to zero or below, and then nothing is drawn.
            int count = e.shape() == JutsuVisuals.Shape.KOKUYO_ARMOR ? 22 : 6 + Math.min(12, e.color()) * 3;
            for (int i = 0; i < count; i++) {
                // The 2.399 radian step spreads successive shards evenly around the shell.
                // Meanwhile y cycles through eight rows, 0.24 apart, starting at -0.9.
                double angle = i * 2.399D;
                double y = -0.9D + (i % 8) * 0.24D;
                Vec3 base = new Vec3(Math.cos(angle) * 0.38D, y, Math.sin(angle) * 0.38D);
                shard(p, out, base,
                        base.m_82520_(Math.cos(angle) * 0.23D, 0.22D, Math.sin(angle) * 0.23D),
                        0.14D, time, i, 255,
                        e.shape() != JutsuVisuals.Shape.KOKUYO_ARMOR);
            }
            return true;
        }
        if (e.shape() == JutsuVisuals.Shape.KOKUYO_SHATTER) {
            // t runs from 0 to 1 over the effect's ticks. Shards hold still for the first fifth
            // and then fly outward at 1.8 per unit of t. Size, length and alpha fall linearly to
            // zero, and the cluster sinks by 0.4·t². At t 0.5, for example, travel is 0.54.
            double t = age / e.ticks();
            double travel = t < 0.2D ? 0D : (t - 0.2D) * 1.8D;
            for (int i = 0; i < 32; i++) {
                double a = i * 2.399D;
                Vec3 direction = new Vec3(Math.cos(a), 0.15D + Math.sin(i * 1.7D) * 0.65D, Math.sin(a));
                Vec3 base = direction.m_82490_(0.20D + travel).m_82520_(0D, 0.4D - t * t * 0.4D, 0D);
                shard(p, out, base, base.m_82549_(direction.m_82490_(0.13D * (1D - t))), 0.035D * (1D - t),
                        time, i, (int) (255 * (1D - t)));
                // Glowing cracks appear only during that first still fifth.
                if (t < 0.2D) {
                    crack(p, out, base, base.m_82549_(direction.m_82490_(0.15D)), true);
                }
            }
            return true;
        }
        // Twenty radial cracks run from radius 0.15 out to 1. They switch to the glowing style
        // once phase passes 0.85.
        for (int i = 0; i < 20; i++) {
            double a = Math.PI * i / 10D;
            Vec3 end = new Vec3(Math.cos(a), 0.008D, Math.sin(a));
            crack(p, out, end.m_82490_(0.15D), end, phase > 0.85D);
        }
        if (e.shape() == JutsuVisuals.Shape.KOKUYO_CRACKS) {
            for (int i = 0; i < 18; i++) {
                double a = i * 2.399D;
                // Scaling the radius with the square root of the index fills the disc evenly. The
                // disc reaches full size at phase 0.2, because phase is multiplied by 5 and then
                // clamped.
                double r = Math.sqrt((i + 1) / 18D) * Math.min(1D, phase * 5D);
                Vec3 base = new Vec3(Math.cos(a) * r, 0D, Math.sin(a) * r);
                shard(p, out, base, base.m_82520_(0.01D, 0.04D, 0.02D), 0.02D, time, i, 255);
            }
            return true;
        }
        if (e.shape() == JutsuVisuals.Shape.KOKUYO_SPIKES
                || e.shape() == JutsuVisuals.Shape.KOKUYO_ERUPTION) {
            // Eruption draws 224 shards and starts 0.2 later in phase. Each shard waits up to 0.22
            // of phase depending on its distance from the centre, then grows fully over 1/12 of
            // phase. For example, a spike at r 0.5 starts at 0.11 and is full at about 0.19.
            int count = e.shape() == JutsuVisuals.Shape.KOKUYO_ERUPTION ? 224 : 24;
            for (int i = 0; i < count; i++) {
                double a = i * 2.399D;
                double r = Math.sqrt((i + 0.5D) / count);
                double delay = r * 0.22D;
                double growth = Math.min(1D, Math.max(0D,
                        (phase - (count == 224 ? 0.2D : 0D) - delay) * 12D));
                // Shards that have not started are skipped, so none is drawn at zero size.
                if (growth <= 0D) {
                    continue;
                }
                Vec3 base = new Vec3(Math.cos(a) * r, 0D, Math.sin(a) * r);
                // Tips lean inward to 82% of the base radius and rise 0.18 to 0.32, depending on i
                // mod 5, scaled by growth.
                Vec3 tip = base.m_82490_(0.82D).m_82520_(0D, (0.18D + (i % 5) * 0.035D) * growth, 0D);
                shard(p, out, base, tip, (count == 224 ? 0.035D : 0.07D) * growth, time, i, 255);
            }
            return true;
        }
        // The ring radius eases from 1.25 at phase 0 to 0.825 at phase 0.85. Just above 0.85 it
        // jumps back to about 1 and then shrinks as (1-phase)/0.15, reaching its 0.08 floor near
        // phase 0.988.
        double contraction = phase > 0.85D ? Math.max(0.08D, (1D - phase) / 0.15D)
                : 1D - (phase - 0.5D) * 0.5D;
        for (int i = 0; i < 64; i++) {
            double a = i * Math.PI / 32D;
            double rad = contraction;
            Vec3 base = new Vec3(Math.cos(a) * rad, 0D, Math.sin(a) * rad);
            // Each tip leans in to 45% of the radius and sits 0.08 rad ahead, so the shards close
            // into a twisted cone.
            Vec3 tip = new Vec3(Math.cos(a + 0.08D) * rad * 0.45D, 0.55D + (i % 3) * 0.035D,
                    Math.sin(a + 0.08D) * rad * 0.45D);
            shard(p, out, base, tip, 0.07D, time, i, 255);
            if (phase > 0.85D) {
                crack(p, out, base, tip, true);
            }
        }
        return true;
    }

    /**
     * Nothing is drawn when the part's f_104207_ flag is false. Armor mode draws 8 shards, and
     * their size and spread follow stacks/12 clamped to 0.05..1. Otherwise at least 2 shards are
     * drawn, with radius growing 0.005 per stack. Shards are placed in the part's own transformed
     * space.
     */
    public static void limb(PoseStack p, VertexConsumer out, ModelPart part, double x, double width,
                            double height, int stacks, boolean armor, boolean cracked, float time) {
        if (!part.f_104207_) {
            return;
        }
        p.m_85836_();
        part.m_104299_(p);
        int count = armor ? 8 : Math.max(2, stacks);
        double growth = armor ? Math.max(0.05D, Math.min(1D, stacks / 12D)) : 1D;
        for (int i = 0; i < count; i++) {
            // This equals 0.04 + i·height/count, so 8 shards over a height of 0.6 step up by 0.075
            // while alternating between front and back.
            double y = 0.04D + i / 2D * height / (count / 2D);
            double xx = x + width * (0.25D + (i % 2) * 0.5D);
            double z = i % 2 == 0 ? -0.23D : 0.23D;
            // Low growth pushes shards outward in z by up to three times, so partly formed armor
            // stands off the part and settles in as stacks rise.
            Vec3 base = new Vec3(xx, y, z * (1D + (1D - growth) * 2D));
            Vec3 tip = base.m_82520_(i % 2 == 0 ? -0.03D : 0.03D, -0.13D * growth,
                    (z < 0D ? -0.09D : 0.09D) * growth);
            shard(p, out, base, tip, armor ? 0.105D * growth : 0.035D + stacks * 0.005D, time, i, 255,
                    !armor);
            if (cracked) {
                crack(p, out, base, tip, !armor);
            }
        }
        p.m_85849_();
    }

    /**
     * Time is world time plus the partial tick, or 0 when there is no level. When the stack has a
     * tag, growth is the ticks since the stored KokuyoFormed value divided by 10 and clamped, so
     * the blade stretches up over ten ticks. Without a tag the blade is drawn at full size.
     */
    public static void weapon(ItemStack stack, ItemDisplayContext context, PoseStack p, MultiBufferSource buffers) {
        Minecraft mc = Minecraft.m_91087_();
        float time = mc.f_91073_ == null ? 0F : mc.f_91073_.m_46467_() + mc.m_91296_();
        float growth = stack.m_41782_() && mc.f_91073_ != null
                ? Math.max(0F, Math.min(1F, (time - stack.m_41783_().m_128454_("KokuyoFormed")) / 10F))
                : 1F;
        VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.SURFACE);
        p.m_85836_();
        // The pose is moved to the centre of the item's unit block. The vertical growth scale is
        // undone by the pop at the end.
        p.m_85837_(0.5D, 0.3D, 0.5D);
        p.m_85841_(1F, growth, 1F);
        // Handle, crossguard and main blade come first, then five barbs alternating left and right
        // up the blade.
        shard(p, out, new Vec3(0D, -0.25D, 0D), new Vec3(0D, 0.16D, 0D), 0.045D, time, 1, 255);
        shard(p, out, new Vec3(-0.22D, 0.14D, 0D), new Vec3(0.22D, 0.14D, 0D), 0.055D, time, 2, 255);
        shard(p, out, new Vec3(0D, 0.18D, 0D), new Vec3(0.035D, 1.65D, 0D), 0.14D, time, 3, 255);
        for (int i = 0; i < 5; i++) {
            double side = i % 2 == 0 ? -1D : 1D;
            shard(p, out, new Vec3(side * 0.07D, 0.3D + i * 0.18D, 0D),
                    new Vec3(side * 0.16D, 0.55D + i * 0.18D, 0D), 0.045D, time, i, 255);
        }
        // While the blade forms, twelve fragments sit on a spiral of radius 0.5·(1-growth), which
        // shrinks to the centre as growth reaches 1.
        if (growth < 1F) {
            for (int i = 0; i < 12; i++) {
                double a = i * 2.399D;
                double r = (1F - growth) * 0.5D;
                Vec3 at = new Vec3(Math.cos(a) * r, i * 0.1D, Math.sin(a) * r);
                shard(p, out, at, at.m_82520_(0D, 0.09D, 0D), 0.03D, time, i, 220);
            }
        }
        p.m_85849_();
    }

    // Collects vertices into quads and emits them with a flat normal and a fixed texture coordinate.
    private static final class ArmorVertices implements VertexConsumer {
        private final VertexConsumer out;
        private final float u;
        private final float v;
        private final int light;
        /**
         * These hold the corners and colours of the quad in progress, and count is how many
         * vertices have been ended so far.
         */
        private final Vec3[] points = new Vec3[4];
        private final int[][] colors = new int[4][4];
        private int count;
        /**
         * The current colour is copied into the next ended vertex. m_141991_ resets it to opaque
         * white.
         */
        private int r = 255;
        private int g = 255;
        private int b = 255;
        private int a = 255;

        ArmorVertices(VertexConsumer out, float u, float v, int light) {
            this.out = out;
            this.u = u;
            this.v = v;
            this.light = light;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            // The position goes into the current slot and is read only when the fourth vertex is
            // ended.
            points[count] = new Vec3(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
            return this;
        }

        /**
         * Incoming texture, overlay, light and normal values are discarded. The flush writes this
         * wrapper's own values instead.
         */
        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            m_6122_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            r = g = b = a = 255;
        }

        /**
         * On every fourth end call the quad is written with one shared normal and the slots are
         * reused. Up to three ended vertices stay buffered until then.
         */
        @Override
        public void m_5752_() {
            colors[count] = new int[] {r, g, b, a};
            if (++count < 4) {
                return;
            }
            // Use the first non-degenerate pair of edges from the first corner as the face normal.
            Vec3 normal = Vec3.f_82478_;
            // The loop tries the edge pairs (1,2), (1,3) and (2,3) from corner 0 until their cross
            // product is non-zero. This covers quads with repeated corners, such as the shard
            // triangles.
            for (int i = 1; i < 3 && normal.m_82556_() < 1e-12; i++) {
                for (int j = i + 1; j < 4 && normal.m_82556_() < 1e-12; j++) {
                    normal = points[i].m_82546_(points[0]).m_82537_(points[j].m_82546_(points[0]));
                }
            }
            double lengthSquared = normal.m_82556_();
            // A fully degenerate quad gets a straight-up normal instead of a division by zero.
            normal = lengthSquared < 1e-12 ? new Vec3(0D, 1D, 0D)
                    : normal.m_82490_(1D / Math.sqrt(lengthSquared));
            for (int i = 0; i < 4; i++) {
                Vec3 point = points[i];
                int[] color = colors[i];
                out.m_5483_(point.f_82479_, point.f_82480_, point.f_82481_)
                        .m_6122_(color[0], color[1], color[2], color[3])
                        .m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(light)
                        .m_5601_((float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                        .m_5752_();
            }
            count = 0;
        }
    }
}
