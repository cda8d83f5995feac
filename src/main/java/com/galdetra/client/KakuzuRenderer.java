/*
 * Draws the Kakuzu mob like a player: the wide-arm player model baked from the player layer, a .5
 * shadow radius, an item-in-hand layer so held items show, and one fixed texture returned for
 * every entity whatever its state.
 */
package com.galdetra.client;

import com.galdetra.KakuzuEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public final class KakuzuRenderer extends MobRenderer<KakuzuEntity, PlayerModel<KakuzuEntity>> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/kakuzu.png");
	public KakuzuRenderer(EntityRendererProvider.Context context) {
		super(context, new PlayerModel<KakuzuEntity>(context.m_174023_(ModelLayers.f_171162_), false), .5f);
		this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
	} @Override public ResourceLocation m_5478_(KakuzuEntity entity) { return TEXTURE; }
}
