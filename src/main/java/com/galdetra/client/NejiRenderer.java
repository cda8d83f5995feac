/*
 * Renders Neji as a wide-arm player model with a fixed texture, scaled to 0.9 with a 0.42 shadow
 * radius.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.NejiEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class NejiRenderer extends MobRenderer<NejiEntity, PlayerModel<NejiEntity>> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/neji.png");

    public NejiRenderer(EntityRendererProvider.Context pContext) {
        // Shadow radius 0.42 for the reduced size.
        super(pContext, new PlayerModel<>(pContext.m_174023_(ModelLayers.f_171162_), false), 0.42F);
    }

    @Override
    protected void m_7546_(NejiEntity pEntity, PoseStack pPoseStack, float pPartialTickTime) {
        // Uniform 0.9 scale, so a 1.8-block player model draws about 1.62 blocks tall.
        pPoseStack.m_85841_(0.9F, 0.9F, 0.9F);
    }

    @Override
    public ResourceLocation m_5478_(NejiEntity pEntity) {
        return TEXTURE;
    }
}
