/*
 * Renders the Deidara entity as a player model with a 0.5 shadow radius and a held-item layer,
 * using one fixed skin texture for every instance.
 */
package com.galdetra.client;

import com.galdetra.DeidaraEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public final class DeidaraRenderer extends MobRenderer<DeidaraEntity, PlayerModel<DeidaraEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/deidara.png");

    public DeidaraRenderer(EntityRendererProvider.Context context) {
        // false selects the wide-armed player model rather than the slim one.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(DeidaraEntity entity) {
        return TEXTURE;
    }
}
