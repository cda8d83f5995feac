/*
 * Draws Sasori on the wide-armed player model with one fixed texture, a 0.5 shadow and a layer
 * that renders held items.
 */
package com.galdetra.client;

import com.galdetra.SasoriEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public final class SasoriRenderer extends MobRenderer<SasoriEntity, PlayerModel<SasoriEntity>> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/sasori.png");

	public SasoriRenderer(EntityRendererProvider.Context context) {
		// The false flag selects the wide-armed variant of the player model.
		super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
		m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
	}

	@Override
	public ResourceLocation m_5478_(SasoriEntity entity) {
		return TEXTURE;
	}
}
