/*
 * Draws the Kid Neji mob with a slim-armed vanilla player model, the kid_neji.png skin and a 0.34
 * shadow radius. The model is shrunk to half size on every axis before it is drawn.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.KidNejiEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class KidNejiRenderer extends MobRenderer<KidNejiEntity, PlayerModel<KidNejiEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/kid_neji.png");

    public KidNejiRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.34F);
    }

    @Override
    protected void m_7546_(KidNejiEntity entity, PoseStack pose, float partialTick) {
        // The scale is applied before the model is drawn and scales all three axes equally, so
        // proportions are kept. The fixed 0.34 shadow radius from the constructor is not scaled
        // with it.
        pose.m_85841_(0.5F, 0.5F, 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(KidNejiEntity entity) {
        return TEXTURE;
    }
}
