/*
 * Draws the Konan entity with a player model built from a fixed model layer, a 0.5 shadow radius
 * and a held-item layer. The same texture is used for every entity.
 */
package com.galdetra.client;

import com.galdetra.KonanEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public final class KonanRenderer extends MobRenderer<KonanEntity, PlayerModel<KonanEntity>> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/konan.png");

    public KonanRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.5F);
        // This layer draws whatever the entity holds in its hands.
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(KonanEntity entity) {
        return TEXTURE;
    }
}
