/*
 * Draws the Kid Gaara mob with the vanilla player model built with slim arms and the gaara.png
 * skin. The base shadow radius is 0.42. Each frame the model is halved on every axis so it appears
 * child-sized.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.KidGaaraEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class KidGaaraRenderer extends MobRenderer<KidGaaraEntity, PlayerModel<KidGaaraEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/gaara.png");

    public KidGaaraRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.42F);
    }

    @Override
    protected void m_7546_(KidGaaraEntity entity, PoseStack pose, float partialTick) {
        // This runs on the pose just before the model is drawn. Scaling x, y and z by 0.5 makes
        // the figure half its normal height. The shadow radius set in the constructor is
        // unaffected by this scale.
        pose.m_85841_(0.5F, 0.5F, 0.5F);
    }
    @Override
    public ResourceLocation m_5478_(KidGaaraEntity entity) {
        return TEXTURE;
    }
}
