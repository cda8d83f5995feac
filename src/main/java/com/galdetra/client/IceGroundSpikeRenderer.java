/*
 * Draws an ice spike that has no model or texture of its own. The spike is lifted by a rise value
 * that comes from its age, then drawn into the shared surface buffer as one large crystal with a
 * ring of five smaller, tilted crystals around it.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.IceGroundSpikeEntity;
import com.galdetra.IceGroundSpikeGeometry;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public final class IceGroundSpikeRenderer extends EntityRenderer<IceGroundSpikeEntity> {
    public IceGroundSpikeRenderer(EntityRendererProvider.Context context) {
        super(context);
        // IsobuRenderer sets this same field from a shadow radius, so zero here leaves the spike
        // without one.
        this.f_114477_ = 0.0f;
    }

    @Override
    public void m_7392_(IceGroundSpikeEntity spike, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        pose.m_85836_();
        // Adding partialTick to the tick count gives a fractional age, so the rise moves smoothly
        // between ticks.
        float rise = IceGroundSpikeGeometry.rise(spike.f_19797_ + partialTick);
        pose.m_252880_(0.0f, rise, 0.0f);
        VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.SURFACE);
        // The id times 137.5 degrees gives each spike its own turn, so spikes spawned side by side
        // don't look identical.
        pose.m_252781_(Axis.f_252436_.m_252977_(spike.m_19879_() * 137.5f));
        pose.m_85836_();
        pose.m_85837_(0.0, 0.45, 0.0);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0f));
        JutsuEffectRenderer.crystal(out, pose.m_85850_().m_252922_(), 0.5f, 2.75f, 0x71B6D5, 240);
        pose.m_85849_();
        // Five crystals spaced 72 degrees apart close the circle. Their tilt grows 3 degrees per
        // index, from -18 to -30, and i % 3 cycles their lengths through 0.65, 0.90, 1.15, 0.65,
        // 0.90.
        for (int i = 0; i < 5; ++i) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(i * 72));
            pose.m_85837_(0.3, 0.16, 0.0);
            pose.m_252781_(Axis.f_252403_.m_252977_(-18 - i * 3));
            pose.m_252781_(Axis.f_252529_.m_252977_(-90.0f));
            JutsuEffectRenderer.crystal(out, pose.m_85850_().m_252922_(), 0.18f, 0.65f + (i % 3) * 0.25f, 0xB1DAEB, 225);
            pose.m_85849_();
        }
        // This closes the save opened at the top, so the super call works on the pose as it was
        // passed in.
        pose.m_85849_();
        super.m_7392_(spike, yaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(IceGroundSpikeEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
