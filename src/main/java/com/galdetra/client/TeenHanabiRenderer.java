/*
 * Draws the teen Hanabi mob with the wide-armed player model and a fixed texture, shrunk to 90
 * percent.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.TeenHanabiEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class TeenHanabiRenderer extends MobRenderer<TeenHanabiEntity, PlayerModel<TeenHanabiEntity>> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/hanabi.png");

    public TeenHanabiRenderer(EntityRendererProvider.Context ctx) {
        // The false flag selects the non-slim arm model; 0.34 is the shadow radius.
        super(ctx, new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171162_), false), 0.34F);
    }

    @Override
    protected void m_7546_(TeenHanabiEntity entity, PoseStack pose, float partialTick) {
        // Runs before the model is drawn each frame, so every part, including the shadow-free
        // body, is shrunk uniformly.
        pose.m_85841_(0.9F, 0.9F, 0.9F);
    }

    @Override
    public ResourceLocation m_5478_(TeenHanabiEntity entity) {
        return TEXTURE;
    }
}
