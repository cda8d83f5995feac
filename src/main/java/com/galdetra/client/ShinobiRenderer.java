/*
 * Renders ShinobiEntity with a player model and a held-item layer, casting a 0.5 shadow. Its
 * texture comes from ShinobiSkins by the entity's variant, so each variant can show its own
 * recoloured skin.
 */
package com.galdetra.client;

import com.galdetra.ShinobiEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public final class ShinobiRenderer extends MobRenderer<ShinobiEntity, PlayerModel<ShinobiEntity>>
{
    public ShinobiRenderer(EntityRendererProvider.Context context)
    {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.5F);
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(ShinobiEntity entity)
    {
        return ShinobiSkins.texture(entity.variant());
    }
}
