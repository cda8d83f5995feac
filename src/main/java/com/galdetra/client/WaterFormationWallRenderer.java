/*
 * Draws a rippling water wall as three stacked translucent sheets of vertex-coloured quads, turned
 * by the entity's m_146908_ angle and waved by a sine of time. Each sheet is a row of overlapping
 * quads whose top edges move up and down.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.WaterFormationWallEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public class WaterFormationWallRenderer extends EntityRenderer<WaterFormationWallEntity> {

    public WaterFormationWallRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(WaterFormationWallEntity entity, float yaw, float ticks, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // One rotation about Y is applied before any sheet is built, so all three sheets share the
        // same orientation.
        pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        VertexConsumer consumer = buffers.m_6299_(JutsuSurfaceRenderType.TWO_SIDED);
        float time = entity.f_19797_ + ticks;
        for (int sheet = 0; sheet < 3; ++sheet) {
            // Sheets sit at z = -0.18, 0 and 0.18, which gives the wall visible depth.
            float z = (sheet - 1) * 0.18F;
            for (int segment = 0; segment < 14; ++segment) {
                // Segments step 0.50 apart but each quad is 0.53 wide, so neighbours overlap by
                // 0.03; the 14 segments span x from -3.5 to 3.53.
                float left = -3.5F + segment * 0.50F;
                float right = left + 0.53F;
                // Heights swing ±0.35 around 4.65. The right edge uses the phase of segment + 1,
                // the same value as the next segment's left edge, so the tops join with no step,
                // and adding sheet gives each layer its own phase.
                float leftHeight = 4.65F + (float) Math.sin(time * 0.23F + segment * 0.75F + sheet) * 0.35F;
                float rightHeight = 4.65F + (float) Math.sin(time * 0.23F + (segment + 1) * 0.75F + sheet) * 0.35F;
                Matrix4f matrix = pose.m_85850_().m_252922_();
                // Alpha rises by sheet, 105, 130 and 155, and the top vertices add 25 more, so
                // each sheet fades toward its base and the sheet at z 0.18 is the most opaque.
                int alpha = 105 + sheet * 25;
                consumer.m_252986_(matrix, left, 0F, z).m_6122_(30, 135, 245, alpha).m_5752_();
                consumer.m_252986_(matrix, right, 0F, z).m_6122_(40, 160, 255, alpha).m_5752_();
                consumer.m_252986_(matrix, right, rightHeight, z).m_6122_(155, 235, 255, alpha + 25).m_5752_();
                consumer.m_252986_(matrix, left, leftHeight, z).m_6122_(110, 215, 255, alpha + 25).m_5752_();
            }
        }
        pose.m_85849_();
        super.m_7392_(entity, yaw, ticks, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(WaterFormationWallEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
