/*
 * Draws Haku as a player model with a fixed texture, scaled to half size on every axis before each
 * draw and built with 0.34 as the shadow size.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.HakuEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class HakuRenderer extends MobRenderer<HakuEntity, PlayerModel<HakuEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/haku.png");

    public HakuRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.34F);
    }

    @Override protected void m_7546_(HakuEntity haku, PoseStack poseStack, float partialTick) {
        // A uniform factor keeps proportions; HanabiRenderer uses the same 0.5 scale and 0.34
        // shadow size.
        poseStack.m_85841_(0.5F, 0.5F, 0.5F);
    }

    @Override public ResourceLocation m_5478_(HakuEntity haku) { return TEXTURE; }
}
