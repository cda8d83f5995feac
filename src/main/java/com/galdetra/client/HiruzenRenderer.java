/*
 * Renders this entity with a wide-armed player model, a 0.42 shadow radius and one fixed texture,
 * scaled to 90 percent. It adds a held-item layer.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.HiruzenEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class HiruzenRenderer extends MobRenderer<HiruzenEntity, PlayerModel<HiruzenEntity>> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/hiruzen.png");

    public HiruzenRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.42F);
        // Without this layer, items in the entity's hands would not be drawn.
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    protected void m_7546_(HiruzenEntity entity, PoseStack poseStack, float partialTickTime) {
        // The scale of 0.9 on each axis shrinks the model and any held items together.
        poseStack.m_85841_(0.9F, 0.9F, 0.9F);
    }

    @Override
    public ResourceLocation m_5478_(HiruzenEntity entity) {
        return TEXTURE;
    }

}
