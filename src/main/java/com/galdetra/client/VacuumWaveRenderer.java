/*
 * Draws the vacuum wave as two stacked crescent bands turned to follow its velocity. render aims
 * the pose along the motion, adds a fixed 90° turn, then crescent emits 14 vertex-coloured quads
 * per band in the x-y plane. The pose is restored before the inherited render runs.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.VacuumWaveEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class VacuumWaveRenderer extends EntityRenderer<VacuumWaveEntity> {
    public VacuumWaveRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(VacuumWaveEntity entity, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int packedLight) {
        pose.m_85836_();
        final Vec3 velocity = entity.m_20184_();
        // Aims only above a speed of 0.01 (squared 1e-4); a near-still wave keeps the unturned
        // pose apart from the 90° turn below.
        if (velocity.m_82556_() > 1.0E-4D) {
            final double horizontal = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
            // Heading from atan2(x, z) and pitch from -atan2(y, horizontal speed): velocity (1, 0,
            // 0) gives 90° and 0°, and (0, 1, 1) gives 0° and -45°.
            final double toward = Math.atan2(velocity.f_82479_, velocity.f_82481_);
            final double pitch = -Math.atan2(velocity.f_82480_, horizontal);
            pose.m_252781_(Axis.f_252436_.m_252977_((float) Math.toDegrees(toward)));
            pose.m_252781_(Axis.f_252529_.m_252977_((float) Math.toDegrees(pitch)));
        }
        // Applied after the velocity turns, about the same axis as the heading.
        pose.m_252781_(Axis.f_252436_.m_252977_(90.0F));
        final Matrix4f matrix = pose.m_85850_().m_252922_();
        final VertexConsumer wind = buffers.m_6299_(JutsuSurfaceRenderType.TWO_SIDED);
        // A wide dim band first, then a narrower, brighter band (0.59 to 0.76) that lies inside
        // it.
        crescent(wind, matrix, 0.48F, 0.82F, 210, 225, 220, 105);
        crescent(wind, matrix, 0.59F, 0.76F, 245, 250, 245, 155);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    private static void crescent(VertexConsumer consumer, Matrix4f matrix, float inner, float outer,
            int red, int green, int blue, int alpha) {
        // Sweeps 224° from -112° to +112° in 14 steps of 16°, leaving the gap centred on -x; each
        // step is a quad between the inner and outer radii.
        final int segments = 14;
        for (int index = 0; index < segments; index++) {
            final double a0 = Math.toRadians(-112.0D + 224.0D * index / segments);
            final double a1 = Math.toRadians(-112.0D + 224.0D * (index + 1) / segments);
            vertex(consumer, matrix, (float) Math.cos(a0) * inner, (float) Math.sin(a0) * inner, 0.0F, red, green, blue, alpha);
            vertex(consumer, matrix, (float) Math.cos(a1) * inner, (float) Math.sin(a1) * inner, 0.0F, red, green, blue, alpha);
            vertex(consumer, matrix, (float) Math.cos(a1) * outer, (float) Math.sin(a1) * outer, 0.0F, red, green, blue, alpha);
            vertex(consumer, matrix, (float) Math.cos(a0) * outer, (float) Math.sin(a0) * outer, 0.0F, red, green, blue, alpha);
        }
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z,
            int red, int green, int blue, int alpha) {
        // Only position and colour are emitted, matching the two-sided render type used for both
        // bands.
        consumer.m_252986_(matrix, x, y, z).m_6122_(red, green, blue, alpha).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(VacuumWaveEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
