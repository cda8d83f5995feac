/*
 * Renders the Minato entity with the standard player model and one fixed texture, and adds the
 * Rasengan layer on top.
 */
package com.galdetra.client;

import com.galdetra.MinatoEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class MinatoRenderer extends MobRenderer<MinatoEntity, PlayerModel<MinatoEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/minato.png");

    public MinatoRenderer(EntityRendererProvider.Context context) {
        // false selects the wide-arm player model rather than the slim one, and 0.5 is the shadow
        // radius.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        m_115326_(new MinatoRasenganLayer(this));
    }

    @Override
    public ResourceLocation m_5478_(MinatoEntity entity) {
        // Every instance shares the same texture.
        return TEXTURE;
    }
}
