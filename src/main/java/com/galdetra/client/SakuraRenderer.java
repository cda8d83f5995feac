/*
 * Draws the Sakura mob on the slim-armed player model, chosen by the true flag, with one fixed
 * texture, a 0.42 shadow and one extra layer from CreationRebirthLayer.chargedSeal, and shrinks
 * the model to 0.9 scale each frame.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.SakuraEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class SakuraRenderer extends MobRenderer<SakuraEntity, PlayerModel<SakuraEntity>> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/sakura.png");
	private static final ResourceLocation FLAT_CHEST_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");

	public SakuraRenderer(EntityRendererProvider.Context context) {
		super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.42F);
		m_115326_(CreationRebirthLayer.chargedSeal(this));
	}

	@Override
	protected void m_7546_(SakuraEntity entity, PoseStack poseStack, float partialTick) {
		// The scale is uniform on all three axes, so height, width and depth each lose a tenth;
		// the shadow radius set in the constructor does not follow it.
		poseStack.m_85841_(0.9F, 0.9F, 0.9F);
	}

	@Override
	public ResourceLocation m_5478_(SakuraEntity entity) {
		return TEXTURE;
	}
}
