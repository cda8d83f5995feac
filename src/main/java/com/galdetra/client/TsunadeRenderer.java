/*
 * Renders TsunadeEntity with a player model built from a slim player model layer and a fixed skin
 * texture. The only added render layer is the charged seal from CreationRebirthLayer. The
 * renderer's shadow radius is 0.5.
 */
package com.galdetra.client;

import com.galdetra.TsunadeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class TsunadeRenderer extends MobRenderer<TsunadeEntity, PlayerModel<TsunadeEntity>> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/tsunade.png");
    private static final ResourceLocation FLAT_CHEST_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/white_concrete.png");

    public TsunadeRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(
                context.m_174023_(ModelLayers.f_171166_), true), 0.5f);
        // The layer is built against this renderer, so it can use this renderer's player model.
        m_115326_(CreationRebirthLayer.chargedSeal(this));
    }

    @Override
    public ResourceLocation m_5478_(TsunadeEntity entity) {
        return TEXTURE;
    }
}
