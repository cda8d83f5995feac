/*
 * Renders Black Zetsu entities with a player-shaped model baked from a vanilla layer, a 0.5 shadow
 * radius and one fixed texture.
 */
package com.galdetra.client;

import com.galdetra.BlackZetsuEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class BlackZetsuRenderer extends MobRenderer<BlackZetsuEntity, PlayerModel<BlackZetsuEntity>> {
    private static final ResourceLocation TEXTURE =
        new ResourceLocation("galdetra", "textures/entity/black_zetsu.png");

    public BlackZetsuRenderer(EntityRendererProvider.Context context) {
        // Passing false selects the wide-arm player model.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5f);
    }

    @Override
    public ResourceLocation m_5478_(BlackZetsuEntity entity) {
        return TEXTURE;
    }
}
