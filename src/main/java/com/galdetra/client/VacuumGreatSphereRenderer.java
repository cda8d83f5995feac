/*
 * Draws the vacuum great sphere as three spinning, vertex-coloured wind rings with no texture.
 * render rotates the pose before each ring, and because no rotation is undone between rings each
 * later ring inherits the earlier tilts. ring emits a band of 28 quads around the origin in the
 * x-y plane, and the pose is restored before the inherited render runs.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.VacuumGreatSphereEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class VacuumGreatSphereRenderer extends EntityRenderer<VacuumGreatSphereEntity> {
    public VacuumGreatSphereRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(VacuumGreatSphereEntity entity, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int packedLight) {
        pose.m_85836_();
        // 18° per unit: f_19797_ of 10 with partialTick 0.5 gives 189°.
        final float spin = (entity.f_19797_ + partialTick) * 18.0F;
        final VertexConsumer wind = buffers.m_6299_(JutsuSurfaceRenderType.TWO_SIDED);
        pose.m_252781_(Axis.f_252403_.m_252977_(spin));
        ring(wind, pose.m_85850_().m_252922_(), 1.18F, 0.10F, 225, 235, 230, 125);
        // Cumulative: the second ring gets spin plus 62°, the third spin, 62° and 71° in turn.
        pose.m_252781_(Axis.f_252529_.m_252977_(62.0F));
        ring(wind, pose.m_85850_().m_252922_(), 1.08F, 0.08F, 245, 250, 245, 155);
        pose.m_252781_(Axis.f_252436_.m_252977_(71.0F));
        ring(wind, pose.m_85850_().m_252922_(), 0.92F, 0.07F, 195, 210, 205, 110);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    private static void ring(VertexConsumer consumer, Matrix4f matrix, float radius, float thickness,
            int red, int green, int blue, int alpha) {
        // Each segment spans 2π/28 ≈ 12.9° as a quad from radius - thickness to radius +
        // thickness; the second ring covers 1.00 to 1.16.
        final int segments = 28;
        for (int index = 0; index < segments; index++) {
            final double a0 = Math.PI * 2.0D * index / segments;
            final double a1 = Math.PI * 2.0D * (index + 1) / segments;
            vertex(consumer, matrix, a0, radius - thickness, red, green, blue, alpha);
            vertex(consumer, matrix, a1, radius - thickness, red, green, blue, alpha);
            vertex(consumer, matrix, a1, radius + thickness, red, green, blue, alpha);
            vertex(consumer, matrix, a0, radius + thickness, red, green, blue, alpha);
        }
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, double angle, float radius,
            int red, int green, int blue, int alpha) {
        // Only position and colour are emitted, always at z = 0.
        consumer.m_252986_(matrix, (float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius, 0.0F)
                .m_6122_(red, green, blue, alpha).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(VacuumGreatSphereEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
