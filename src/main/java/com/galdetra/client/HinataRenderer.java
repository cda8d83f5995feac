/*
 * Renders this entity with a slim-armed player model, a 0.42 shadow radius and one fixed texture,
 * scaled to 90 percent of normal size.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.HinataEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class HinataRenderer extends MobRenderer<HinataEntity, PlayerModel<HinataEntity>> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/hinata.png");

    public HinataRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.42F);
    }

    @Override
    protected void m_7546_(HinataEntity entity, PoseStack poseStack, float partialTickTime) {
        // The scale of 0.9 on each axis is applied before the model is drawn, so the model and its
        // pose shrink together.
        poseStack.m_85841_(0.9F, 0.9F, 0.9F);
    }

    private static final ResourceLocation BODY_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/white_concrete.png");

    @Override
    public ResourceLocation m_5478_(HinataEntity entity) {
        return TEXTURE;
    }

}
