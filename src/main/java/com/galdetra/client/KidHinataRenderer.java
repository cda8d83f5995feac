/*
 * Draws the Kid Hinata mob as a slim-armed vanilla player model with the kid_hinata.png skin. It
 * uses a 0.34 shadow radius and halves the model on every axis each frame.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.KidHinataEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class KidHinataRenderer extends MobRenderer<KidHinataEntity, PlayerModel<KidHinataEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/kid_hinata.png");

    public KidHinataRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.34F);
    }

    @Override
    protected void m_7546_(KidHinataEntity entity, PoseStack pose, float partialTick) {
        // The uniform 0.5 scale applies only to the model's pose. The shadow keeps the fixed 0.34
        // radius passed to the constructor, so changing one does not adjust the other.
        pose.m_85841_(0.5F, 0.5F, 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(KidHinataEntity entity) {
        return TEXTURE;
    }
}
