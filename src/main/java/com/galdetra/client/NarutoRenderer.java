/*
 * Renders Naruto as a player model using one fixed texture, and adds a layer that draws the
 * rasengan in his right hand.
 */
package com.galdetra.client;

import com.galdetra.NarutoEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class NarutoRenderer extends MobRenderer<NarutoEntity, PlayerModel<NarutoEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/naruto.png");

    /**
     * Public entry point; always uses the wide-arm model.
     */
    public NarutoRenderer(EntityRendererProvider.Context pContext) {
        this(pContext, false);
    }

    /**
     * The flag chooses both the slim model layer and the slim arm setting, so the two always
     * match. Shadow radius is 0.5.
     */
    protected NarutoRenderer(EntityRendererProvider.Context pContext,
                             boolean pUseSlimModel) {
        super(pContext, new PlayerModel<>(
                pContext.m_174023_(pUseSlimModel ? ModelLayers.f_171166_ : ModelLayers.f_171162_),
                pUseSlimModel), 0.5F);
        // The rasengan is drawn by this layer after the base model.
        m_115326_(new NarutoRasenganLayer<>(this));
    }

    @Override
    public ResourceLocation m_5478_(NarutoEntity pEntity) {
        return TEXTURE;
    }
}
