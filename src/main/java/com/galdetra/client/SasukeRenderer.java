/*
 * Draws Sasuke on the wide-armed player model with held items and a BossEyesLayer keyed by
 * "eternal_sharingan_eyes". isSusanooPhase is checked each frame for both the texture and the
 * scale, so the two always switch together.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.SasukeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/** Sasuke is scaled up and uses the Perfect Susanoo texture while his Susanoo phase is active. */
public class SasukeRenderer extends MobRenderer<SasukeEntity, PlayerModel<SasukeEntity>> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/sasuke.png");
	private static final ResourceLocation SUSANOO_TEXTURE = new ResourceLocation("galdetra", "textures/entity/perfect_susanoo_player.png");

	public SasukeRenderer(EntityRendererProvider.Context context) {
		super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
		m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
		m_115326_(new BossEyesLayer<>(this, "eternal_sharingan_eyes"));
	}

	@Override
	public ResourceLocation m_5478_(SasukeEntity entity) {
		return entity.isSusanooPhase() ? SUSANOO_TEXTURE : TEXTURE;
	}

	@Override
	protected void m_7546_(SasukeEntity entity, PoseStack poseStack, float partialTick) {
		// Multiplies every axis by about 4.44 only in the Susanoo phase and leaves the model
		// unscaled otherwise; the 0.5 shadow from the constructor does not grow with it.
		if (entity.isSusanooPhase()) poseStack.m_85841_(4.4444447F, 4.4444447F, 4.4444447F);
	}
}
