/*
 * Draws the spirit familiar with the stock Vex renderer and tints it. It passes a buffer source
 * wrapped by ProjectileMaterialTint.wrap with the colour 0x62F991. The overridden m_7392_ only
 * forwards to render, and render performs the drawing.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.VexRenderer;
import net.minecraft.world.entity.monster.Vex;

/**
 * Spirit Familiar renderer. It feeds frames through vanilla's Vex
 * visual with a tinted buffer.
 */
public final class SpiritFamiliarRenderer extends VexRenderer {
    public SpiritFamiliarRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    public void render(Vex entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // This must be a super call: m_7392_ below calls render, so a virtual call here would
        // recurse without end.
        super.m_7392_(entity, entityYaw, partialTick, poseStack,
                ProjectileMaterialTint.wrap(buffer, 0x62F991), packedLight);
    }

    @Override
    public void m_7392_(Vex entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
