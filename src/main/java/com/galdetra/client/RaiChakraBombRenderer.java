/*
 * Renders a pulsing charged orb entity as an opaque shaded core sphere covered by a low-alpha glow
 * of two halo shells, nine orbiting streaks and four short sparks. m_7392_ lifts the pose by half
 * the entity height and calls renderOrb. renderOrb applies a small breathing scale, then draws the
 * core into the SURFACE buffer and the glow into the CHAKRA buffer. The boolean overloads map true
 * to purple and false to red, and palette picks one of three fixed colour sets by exact colour
 * match, falling back to red.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.RaiChakraBombEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class RaiChakraBombRenderer extends EntityRenderer<RaiChakraBombEntity> {
    /**
     * The glow layers sit just outside this core: streaks at 0.353 and halos at about 1.095 and
     * 1.17 times RADIUS. The core's 0.5 percent ripple reaches at most about 0.3518, so the
     * streaks stay outside it.
     */
    private static final float RADIUS = 0.35F;
    private static final int LONGITUDE = 32;
    private static final int LATITUDE = 20;
    private static final Vec3 LIGHT = new Vec3(-0.35D, 0.62D, 0.7D).m_82541_();

    public RaiChakraBombRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(RaiChakraBombEntity bomb, float yaw, float partial,
                        PoseStack pose, MultiBufferSource buffers, int packedLight) {
        pose.m_85836_();
        pose.m_85837_(0.0D, bomb.m_20206_() * 0.5D, 0.0D);
        // Adding partial makes age continuous between integer f_19797_ values, so the animation
        // moves smoothly.
        renderOrb(pose, buffers, bomb.f_19797_ + partial, bomb.chakraColor());
        pose.m_85849_();
        super.m_7392_(bomb, yaw, partial, pose, buffers, packedLight);
    }

    public static void renderOrb(PoseStack pose, MultiBufferSource buffers, float age, boolean purple) {
        renderOrb(pose, buffers, age, purple ? 0xB45CFF : 0xFF2848);
    }

    public static void renderOrb(PoseStack pose, MultiBufferSource buffers, float age, int chakraColor) {
        pose.m_85836_();
        // Breathing pulse of plus or minus 1.8 percent with a period of about 20 age units
        // (2*pi/0.31), applied to core and glow alike.
        float scale = 1.0F + (float) Math.sin(age * 0.31D) * 0.018F;
        pose.m_85841_(scale, scale, scale);
        // Core and glow take separate render types: the core writes alpha 255, while the glow uses
        // alphas of 175 or less.
        VertexConsumer surface = buffers.m_6299_(JutsuSurfaceRenderType.SURFACE);
        coreMesh(pose, surface, age, chakraColor);
        VertexConsumer chakra = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        glowMesh(pose, chakra, age, chakraColor);
        pose.m_85849_();
    }

    public static void coreMesh(PoseStack pose, VertexConsumer consumer, float age, boolean purple) {
        coreMesh(pose, consumer, age, purple ? 0xB45CFF : 0xFF2848);
    }

    /**
     * Walks 20 latitude bands by 32 sectors, emitting four vertices per quad in the same winding
     * as halo.
     */
    public static void coreMesh(PoseStack pose, VertexConsumer consumer, float age, int chakraColor) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Palette palette = palette(chakraColor);
        for (int lat = 0; lat < LATITUDE; lat++) {
            for (int lon = 0; lon < LONGITUDE; lon++) {
                double latA = -Math.PI / 2.0D + Math.PI * lat / LATITUDE;
                double latB = -Math.PI / 2.0D + Math.PI * (lat + 1) / LATITUDE;
                double lonA = Math.PI * 2.0D * lon / LONGITUDE;
                double lonB = Math.PI * 2.0D * (lon + 1) / LONGITUDE;
                coreVertex(consumer, matrix, latA, lonA, age, palette);
                coreVertex(consumer, matrix, latB, lonA, age, palette);
                coreVertex(consumer, matrix, latB, lonB, age, palette);
                coreVertex(consumer, matrix, latA, lonB, age, palette);
            }
        }
    }

    /**
     * The colour blends shade to pigment mainly by diffuse light, from 0.29 to 0.87, nudged by
     * charge by plus or minus 0.045. A swirl wave raised to the eighth power then adds thin hot
     * veins at up to 44 percent. The radius ripples by only 0.5 percent, so the outline stays
     * round.
     */
    private static void coreVertex(VertexConsumer consumer, Matrix4f matrix,
                                   double latitude, double longitude, float age, Palette palette) {
        Vec3 normal = spherical(1.0D, latitude, longitude);
        double diffuse = Math.max(0.0D, normal.m_82526_(LIGHT));
        double swirl = Math.sin(latitude * 9.0D + longitude * 4.0D - age * 0.23D
                + Math.sin(longitude * 3.0D + age * 0.13D) * 1.2D);
        double charge = Math.sin(longitude * 7.0D - latitude * 5.0D + age * 0.17D);
        double arc = Math.pow(Math.max(0.0D, swirl), 8.0D) * 0.44D;
        int color = mix(palette.shade(), palette.pigment(),
                0.29D + diffuse * 0.58D + charge * 0.045D);
        color = mix(color, palette.heat(), arc);
        double modulation = 1.0D + Math.sin(latitude * 5.0D + longitude * 3.0D - age * 0.11D) * 0.005D;
        Vec3 point = normal.m_82490_(RADIUS * modulation);
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, 255).m_5752_();
    }

    public static void glowMesh(PoseStack pose, VertexConsumer consumer, float age, boolean purple) {
        glowMesh(pose, consumer, age, purple ? 0xB45CFF : 0xFF2848);
    }

    /**
     * Two faint halo shells come first, then nine streaks of 20 quads, each arcing 1.3 radians
     * around the orb. The branches are spaced by the golden angle of about 2.4 radians so they
     * spread out, and latitudes swing by up to 0.9 radians. Branches 0, 3 and 6 use the hot
     * colour. Width follows sin^0.8 along the streak: zero at both ends and 0.011 in the middle.
     */
    public static void glowMesh(PoseStack pose, VertexConsumer consumer, float age, int chakraColor) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Palette palette = palette(chakraColor);
        int chakra = palette.glow();
        int bright = palette.hot();
        halo(consumer, matrix, 0.38324999347329136D, chakra, 14);
        halo(consumer, matrix, 0.40949999302625656D, chakra, 5);
        for (int branch = 0; branch < 9; branch++) {
            int segments = 20;
            for (int i = 0; i < segments; i++) {
                double u = i / (double) segments;
                double v = (i + 1) / (double) segments;
                double angleA = branch * 2.399963D + age * (0.16D + branch * 0.007D) + u * 1.3D;
                double angleB = branch * 2.399963D + age * (0.16D + branch * 0.007D) + v * 1.3D;
                double latA = Math.sin(branch * 1.6D + u * 2.1D + age * 0.035D) * 0.9D;
                double latB = Math.sin(branch * 1.6D + v * 2.1D + age * 0.035D) * 0.9D;
                double widthA = Math.pow(Math.sin(u * Math.PI), 0.8D) * 0.011D;
                double widthB = Math.pow(Math.sin(v * Math.PI), 0.8D) * 0.011D;
                JutsuEffectRenderer.quad(consumer, matrix,
                        spherical(0.353D, latA - widthA, angleA),
                        spherical(0.353D, latA + widthA, angleA),
                        spherical(0.353D, latB + widthB, angleB),
                        spherical(0.353D, latB - widthB, angleB),
                        branch % 3 == 0 ? bright : chakra, branch % 3 == 0 ? 175 : 135);
            }
        }
        // Each spark's lifetime cycles from 0 to 1 every 1/0.042, about 24 age units, offset by a
        // quarter per spark. The spark drifts outward from 0.359 to 0.424 and fades in and out
        // through sin(lifetime*pi), peaking at alpha 165.
        for (int spark = 0; spark < 4; spark++) {
            double lifetime = (age * 0.042D + spark * 0.25D) % 1.0D;
            double angle = spark * 2.399963D + age * 0.045D;
            double latitude = Math.sin(spark * 1.4D + age * 0.025D) * 1.05D;
            double inner = 0.359D + lifetime * 0.065D;
            Vec3 from = spherical(inner, latitude, angle);
            Vec3 to = spherical(inner + 0.008D, latitude + 0.028D, angle + 0.05D);
            int alpha = (int) (165.0D * Math.sin(lifetime * Math.PI));
            JutsuEffectRenderer.tube(consumer, matrix, from, to, 0.0025D, bright, alpha);
        }
    }

    /**
     * shade and pigment feed the core's base blend and heat its veins; glow colours the halos and
     * most streaks, and hot colours the bright streaks and the sparks.
     */
    private record Palette(int shade, int pigment, int heat, int glow, int hot) {}

    private static final Palette RED = new Palette(0x830719, 0xF7243D, 0xFF7C64, 0xFF2441, 0xFF8D77);
    private static final Palette PURPLE = new Palette(0x4D168C, 0xB45CFF, 0xD49AFF, 0xB45CFF, 0xD499FF);
    private static final Palette GREEN = new Palette(0x0B6224, 0x46E85A, 0xC4FFA5, 0x46E85A, 0xBDFF9D);

    /**
     * Only exact matches with the green or purple values select those palettes; any other value,
     * including 0xFF2848 from the boolean overloads, gets red.
     */
    private static Palette palette(int chakraColor) {
        if (chakraColor == 0x46E85A) return GREEN;
        if (chakraColor == 0xB45CFF) return PURPLE;
        return RED;
    }

    /**
     * A 12 by 24 shell of quads in one colour and alpha; argb is passed unchanged to quad.
     */
    private static void halo(VertexConsumer consumer, Matrix4f matrix, double radius, int argb, int alpha) {
        int latitudes = 12;
        int longitudes = 24;
        for (int lat = 0; lat < latitudes; lat++) {
            for (int lon = 0; lon < longitudes; lon++) {
                double latA = -Math.PI / 2.0D + Math.PI * lat / latitudes;
                double latB = -Math.PI / 2.0D + Math.PI * (lat + 1) / latitudes;
                double lonA = Math.PI * 2.0D * lon / longitudes;
                double lonB = Math.PI * 2.0D * (lon + 1) / longitudes;
                JutsuEffectRenderer.quad(consumer, matrix, spherical(radius, latA, lonA),
                        spherical(radius, latB, lonA), spherical(radius, latB, lonB),
                        spherical(radius, latA, lonB), argb, alpha);
            }
        }
    }

    /**
     * Latitude is measured from the equator with y up; longitude turns in the x-z plane starting
     * at +x.
     */
    private static Vec3 spherical(double radius, double latitude, double longitude) {
        return new Vec3(Math.cos(latitude) * Math.cos(longitude) * radius, Math.sin(latitude) * radius,
                Math.cos(latitude) * Math.sin(longitude) * radius);
    }

    /**
     * Same clamped per-channel blend as in ProjectileMaterialMeshes; any alpha byte in the inputs
     * is dropped.
     */
    private static int mix(int first, int second, double amount) {
        double value = Math.max(0.0D, Math.min(1.0D, amount));
        int red = (int) (((first >> 16) & 255) * (1.0D - value) + ((second >> 16) & 255) * value);
        int green = (int) (((first >> 8) & 255) * (1.0D - value) + ((second >> 8) & 255) * value);
        int blue = (int) ((first & 255) * (1.0D - value) + (second & 255) * value);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Returns 15 for every entity and position.
     */
    @Override
    protected int m_6086_(RaiChakraBombEntity entity, BlockPos pos) { return 15; }

    @Override
    public ResourceLocation m_5478_(RaiChakraBombEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
