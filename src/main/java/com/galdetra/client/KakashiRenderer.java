/*
 * Draws the Kakashi mob with the standard wide-arm player model baked from the player layer, a .5
 * shadow radius, an item-in-hand layer so held items show, and one fixed texture.
 */
package com.galdetra.client;

import com.galdetra.KakashiEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class KakashiRenderer extends MobRenderer<KakashiEntity, PlayerModel<KakashiEntity>> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/kakashi.png");

	public KakashiRenderer(EntityRendererProvider.Context context) {
		super(context, new PlayerModel<KakashiEntity>(context.m_174023_(ModelLayers.f_171162_), false), .5f);
		this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
	}

	/**
	 * The same texture is returned whatever the entity's state.
	 */
	@Override
	public ResourceLocation m_5478_(KakashiEntity entity) {
		return TEXTURE;
	}
}
