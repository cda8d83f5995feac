/*
 * Renders the Gaara mob with a player model, a fixed texture and a 0.42 shadow, shrunk to 90
 * percent.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.GaaraEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class GaaraRenderer extends MobRenderer<GaaraEntity, PlayerModel<GaaraEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/gaara.png");
    public GaaraRenderer(EntityRendererProvider.Context ctx) { super(ctx, new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171162_), false), 0.42F); }
    /**
     * A uniform 0.90 on every axis keeps proportions while shrinking the mob.
     */
    @Override protected void m_7546_(GaaraEntity entity, PoseStack poseStack, float partialTick) { poseStack.m_85841_(0.90F, 0.90F, 0.90F); }
    /**
     * The texture does not vary by entity state.
     */
    @Override public ResourceLocation m_5478_(GaaraEntity entity) { return TEXTURE; }
}
