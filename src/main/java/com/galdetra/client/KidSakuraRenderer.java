/*
 * Draws the Kid Sakura mob as a slim-armed vanilla player model with the kid_sakura.png skin and a
 * 0.4 shadow radius. Each frame it scales the pose to half size before the model is drawn.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.KidSakuraEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class KidSakuraRenderer extends MobRenderer<KidSakuraEntity, PlayerModel<KidSakuraEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/kid_sakura.png");

    public KidSakuraRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.4F);
    }

    @Override
    protected void m_7546_(KidSakuraEntity entity, PoseStack pose, float partialTick) {
        // Halving every axis keeps the model's proportions. The shadow radius given to the
        // constructor stays at 0.4 regardless of this scale.
        pose.m_85841_(0.5F, 0.5F, 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(KidSakuraEntity entity) {
        return TEXTURE;
    }
}
