/*
 * Draws the core entity in three layers. First a rippled rock sphere scaled by the entity's mesh
 * radius, then debris blocks flying from their source positions into the core, then a
 * camera-facing portal quad spinning at the centre. The sphere's faces are built once at class
 * load and reused every frame. Debris progress comes from game time, so each block's path depends
 * only on its start tick and duration.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.ChibakuTenseiCoreEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Renders the rock shell, the debris drawn in toward the core, and the spinning portal disc. */
public class ChibakuTenseiCoreRenderer extends EntityRenderer<ChibakuTenseiCoreEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/kamui_portal.png");
    private static final ResourceLocation ROCK = new ResourceLocation("minecraft", "textures/block/cobblestone.png");
    /**
     * Built once from a 16 × 32 latitude–longitude grid, giving 512 faces.
     */
    private static final java.util.List<Face> SHELL = buildShell();

    /**
     * Shadow radius is zeroed so the core casts no shadow.
     */
    public ChibakuTenseiCoreRenderer(EntityRendererProvider.Context context) { super(context); f_114477_ = 0; }

    @Override
    public void m_7392_(ChibakuTenseiCoreEntity entity, float yaw, float tick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // The shell is a unit sphere, so this scale is its radius in blocks; zero or below skips
        // it.
        float formation = entity.meshRadius(tick);
        if (formation > 0) {
            pose.m_85836_();
            // 0.35 above the entity origin is the common centre for the shell, the debris target
            // and the portal.
            pose.m_85837_(0, 0.35, 0);
            pose.m_85841_(formation, formation, formation);
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110446_(ROCK));
            for (Face face : SHELL) {
                for (float[] point : face.vertices()) {
                    consumer.m_252986_(pose.m_85850_().m_252922_(), point[0], point[1], point[2])
                            .m_6122_(face.shade(), face.shade(), face.shade(), 255).m_7421_(point[3], point[4])
                            .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), face.nx(), face.ny(), face.nz()).m_5752_();
                }
            }
            pose.m_85849_();
        }

        Minecraft minecraft = Minecraft.m_91087_();
        for (ChibakuTenseiCoreEntity.Debris block : entity.debris()) {
            // Progress from 0 to 1: started 100, game time 110, partial 0.5, duration 21 gives
            // 0.5. Blocks not yet started or finished are skipped.
            float linear = (entity.m_9236_().m_46467_() - block.started() + tick) / block.duration();
            if (linear < 0 || linear >= 1) continue;
            // Smoothstep easing: 0.25 maps to 0.15625 and 0.5 stays 0.5.
            float motion = linear * linear * (3 - 2 * linear);
            Vec3 offset = Vec3.m_82512_(block.source()).m_82546_(entity.m_20182_());
            // Full size until 0.85, then shrinking linearly to a floor of 0.05; at 0.925 the scale
            // is 0.5.
            float scale = linear < 0.85F ? 1 : Math.max(0.05F, (1 - linear) / 0.15F);
            pose.m_85836_();
            // Slides from the source offset toward the core centre along an arc that peaks 2
            // blocks higher at mid-flight.
            pose.m_85837_(offset.f_82479_ * (1 - motion), offset.f_82480_ * (1 - motion) + 0.35 * motion + Math.sin(Math.PI * linear) * 2, offset.f_82481_ * (1 - motion));
            pose.m_252781_(Axis.f_252436_.m_252977_(linear * 160));
            pose.m_252781_(Axis.f_252403_.m_252977_(linear * 100));
            pose.m_85841_(scale, scale, scale);
            // Block models span 0..1, so this centres each block on its path point before drawing.
            pose.m_85837_(-0.5, -0.5, -0.5);
            minecraft.m_91289_().m_110912_(block.state(), pose, buffers, light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }

        // Camera-facing, spinning portal quad at the core's centre.
        pose.m_85836_();
        pose.m_85837_(0, 0.35, 0);
        // Camera orientation keeps the quad facing the viewer; it then spins 3 degrees per tick
        // about its own axis.
        pose.m_252781_(f_114476_.m_253208_());
        pose.m_252781_(Axis.f_252436_.m_252977_(180));
        pose.m_252781_(Axis.f_252403_.m_252977_((entity.f_19797_ + tick) * 3));
        var matrix = pose.m_85850_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(TEXTURE));
        // A 1.2-block square mapped to the whole texture.
        vertex(consumer, matrix.m_252922_(), matrix.m_252943_(), -0.6F, -0.6F, 0, 1);
        vertex(consumer, matrix.m_252922_(), matrix.m_252943_(), 0.6F, -0.6F, 1, 1);
        vertex(consumer, matrix.m_252922_(), matrix.m_252943_(), 0.6F, 0.6F, 1, 0);
        vertex(consumer, matrix.m_252922_(), matrix.m_252943_(), -0.6F, 0.6F, 0, 0);
        pose.m_85849_();
        super.m_7392_(entity, yaw, tick, pose, buffers, light);
    }

    private static void vertex(VertexConsumer consumer, org.joml.Matrix4f matrix, org.joml.Matrix3f normal,
            float x, float y, float u, float v) {
        // Fixed purple tint at full-bright packed light so the portal ignores world lighting.
        consumer.m_252986_(matrix, x, y, 0).m_6122_(80, 20, 110, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(normal, 0, 0, 1).m_5752_();
    }

    @Override public ResourceLocation m_5478_(ChibakuTenseiCoreEntity entity) { return TEXTURE; }

    private static java.util.List<Face> buildShell() {
        var result = new java.util.ArrayList<Face>();
        int latitudes = 16, longitudes = 32;
        // Each cell is one quad between two latitude rows and two longitude columns.
        for (int lat = 0; lat < latitudes; lat++) for (int lon = 0; lon < longitudes; lon++) {
            float[][] points = {
                    point(lat, lon, latitudes, longitudes, 0, 0), point(lat, lon + 1, latitudes, longitudes, 1, 0),
                    point(lat + 1, lon + 1, latitudes, longitudes, 1, 1), point(lat + 1, lon, latitudes, longitudes, 0, 1)
            };
            // The sum of opposite corners 0 and 2, normalised, approximates the cell's outward
            // normal.
            Vec3 normal = new Vec3(points[0][0] + points[2][0], points[0][1] + points[2][1], points[0][2] + points[2][2]).m_82541_();
            result.add(new Face(points, (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_,
                    185 + Math.floorMod(lat * 31 + lon * 17, 45)));
        }
        return java.util.List.copyOf(result);
    }

    private static float[] point(int lat, int lon, int latitudes, int longitudes, float u, float v) {
        // theta runs from the top pole (y = 1) to the bottom; phi goes once around. The ripple
        // varies the radius by at most 2.5%.
        double theta = Math.PI * lat / latitudes;
        double phi = Math.PI * 2 * lon / longitudes;
        double ripple = 1 + 0.025 * Math.sin(theta * 7) * Math.cos(phi * 9) * Math.sin(theta);
        return new float[] {
                (float) (ripple * Math.sin(theta) * Math.cos(phi)), (float) (ripple * Math.cos(theta)),
                (float) (ripple * Math.sin(theta) * Math.sin(phi)), u, v
        };
    }

    /**
     * Each vertex holds x, y, z, u and v.
     */
    private record Face(float[][] vertices, float nx, float ny, float nz, int shade) {}
}
