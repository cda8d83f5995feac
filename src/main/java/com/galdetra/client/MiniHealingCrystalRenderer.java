/*
 * Draws end crystals with the stock end-crystal renderer, shrunk to 35% along each axis around the
 * entity origin.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EndCrystalRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;

/** End-crystal model drawn at a reduced scale. */
public final class MiniHealingCrystalRenderer extends EndCrystalRenderer {
    public MiniHealingCrystalRenderer(EntityRendererProvider.Context context) {
        super(context);
        // This sets an inherited field to 0.15 after the parent constructor has run.
        f_114477_ = 0.15F;
    }

    @Override
    public void m_7392_(EndCrystal entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        // The scale is pushed before delegating and popped afterwards, so the shrink applies only
        // to this crystal's drawing.
        pose.m_85836_();
        pose.m_85841_(0.35F, 0.35F, 0.35F);
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
        pose.m_85849_();
    }
}
