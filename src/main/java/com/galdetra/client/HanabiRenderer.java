/*
 * Draws Hanabi just as HakuRenderer draws Haku: player model, fixed texture, half size on every
 * axis and 0.34 as the shadow size. Unlike that class, this one is not final, so it can be
 * subclassed.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.HanabiEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class HanabiRenderer extends MobRenderer<HanabiEntity, PlayerModel<HanabiEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/hanabi.png");

    public HanabiRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.34F);
    }

    @Override
    protected void m_7546_(HanabiEntity hanabi, PoseStack poseStack, float partialTick) {
        // Halving all three axes keeps proportions, so a model two blocks tall is drawn one block
        // tall.
        poseStack.m_85841_(0.5F, 0.5F, 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(HanabiEntity hanabi) {
        return TEXTURE;
    }
}
