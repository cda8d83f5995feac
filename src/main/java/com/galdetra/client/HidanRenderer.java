/*
 * Renders the Hidan mob with the player-shaped model, a single fixed texture, and an item-in-hand
 * layer that draws held items.
 */
package com.galdetra.client;

import com.galdetra.HidanEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public final class HidanRenderer extends MobRenderer<HidanEntity, PlayerModel<HidanEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "galdetra", "textures/entity/hidan.png"
    );

    public HidanRenderer(EntityRendererProvider.Context context) {
        // The 0.5F argument is the shadow radius passed to MobRenderer.
        super(
                context,
                new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false),
                0.5F
        );
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(HidanEntity entity) {
        // Every Hidan entity uses this one texture, whatever its state.
        return TEXTURE;
    }
}
