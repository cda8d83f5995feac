/*
 * Renders White Zetsu with a player model and one fixed skin texture that is returned for every
 * entity. The false slim flag pairs with the ModelLayers.f_171162_ layer, the same pairing
 * VillainBossRenderer uses for non-slim profiles, and 0.50F is the MobRenderer shadow radius.
 */
package com.galdetra.client;

import com.galdetra.WhiteZetsuEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class WhiteZetsuRenderer extends MobRenderer<WhiteZetsuEntity, PlayerModel<WhiteZetsuEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/white_zetsu.png");

    public WhiteZetsuRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.50F);
    }

    @Override
    public ResourceLocation m_5478_(WhiteZetsuEntity entity) {
        return TEXTURE;
    }
}
