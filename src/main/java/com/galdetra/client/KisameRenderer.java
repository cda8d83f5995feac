/*
 * Draws Kisame with the standard player model and a fixed texture, adds a held-item layer, and
 * scales the whole model up before drawing.
 */
package com.galdetra.client;

import com.galdetra.KisameEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Kisame renderer — the player model scaled ×1.5.
 */
public final class KisameRenderer
        extends MobRenderer<KisameEntity, PlayerModel<KisameEntity>> {

    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "galdetra", "textures/entity/kisame.png");

    public KisameRenderer(EntityRendererProvider.Context ctx) {
        // The 0.75f is the shadow radius passed to MobRenderer.
        super(ctx, new PlayerModel<>(
                ctx.m_174023_(ModelLayers.f_171162_), false), 0.75f);
        this.m_115326_(new ItemInHandLayer<>(this, ctx.m_234598_()));
    }

    @Override
    protected void m_7546_(KisameEntity entity, com.mojang.blaze3d.vertex.PoseStack pose,
            float partialTick) {
        // Because the scale is uniform and applied before the layers draw, held items grow with
        // the body.
        pose.m_85841_(1.5f, 1.5f, 1.5f);
    }

    @Override
    public ResourceLocation m_5478_(KisameEntity entity) {
        return TEXTURE;
    }
}
