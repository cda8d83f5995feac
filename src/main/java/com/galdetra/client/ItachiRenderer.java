/*
 * Renders Itachi on the wide-arm player model with a held-item layer and a Sharingan eye layer;
 * during the Susanoo phase it swaps to the Susanoo skin and enlarges the model.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.ItachiEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class ItachiRenderer extends MobRenderer<ItachiEntity, PlayerModel<ItachiEntity>> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/itachi.png");
	private static final ResourceLocation SUSANOO_TEXTURE = new ResourceLocation("galdetra",
			"textures/entity/perfect_susanoo_player_itachi.png");

	public ItachiRenderer(EntityRendererProvider.Context context) {
		super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5f);
		m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
		// Sharingan eye overlay.
		m_115326_(new BossEyesLayer<>(this, "itachi_sharingan_eyes"));
	}

	@Override
	public ResourceLocation m_5478_(ItachiEntity entity) {
		// Texture and scale both depend on isSusanooPhase, so they switch together on the same
		// frame.
		return entity.isSusanooPhase() ? SUSANOO_TEXTURE : TEXTURE;
	}

	/**
	 * Enlarges the model while the Susanoo phase is active.
	 */
	@Override
	protected void m_7546_(ItachiEntity entity, PoseStack poseStack, float partialTick) {
		// 40/9 is about 4.44; outside the phase no scale is applied and the model keeps its normal
		// size.
		if (entity.isSusanooPhase())
			poseStack.m_85841_(40F / 9F, 40F / 9F, 40F / 9F);
	}
}
