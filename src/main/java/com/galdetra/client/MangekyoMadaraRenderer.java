/*
 * Renders the Madara boss with the standard non-slim player model, an in-hand item layer and an
 * eyes layer keyed by madara_sharingan_eyes. Before each frame, the arm poses are set from whether
 * the hands hold items, and then normal mob rendering runs. The texture lookup and the scale hook
 * each read isSusanooPhase, so the texture and size switch together.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.MangekyoMadaraEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public class MangekyoMadaraRenderer extends MobRenderer<MangekyoMadaraEntity, PlayerModel<MangekyoMadaraEntity>> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/madara.png");
	private static final ResourceLocation SUSANOO_TEXTURE = new ResourceLocation("galdetra",
			"textures/entity/perfect_susanoo_player_madara.png");

	public MangekyoMadaraRenderer(EntityRendererProvider.Context context) {
		super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5f);
		this.m_115326_((RenderLayer<MangekyoMadaraEntity, PlayerModel<MangekyoMadaraEntity>>) new ItemInHandLayer(this, context.m_234598_()));
		this.m_115326_(new BossEyesLayer<>(this, "madara_sharingan_eyes"));
	}

	/**
	 * Arm poses must be set before super renders, because the model reads them while posing. An
	 * empty hand gives EMPTY and anything else gives ITEM; the main hand drives one arm and the
	 * off hand the other.
	 */
	@Override
	public void m_7392_(MangekyoMadaraEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
					   MultiBufferSource buffers, int packedLight) {
		((PlayerModel<MangekyoMadaraEntity>) (Object) this.f_115290_).f_102816_ = entity.m_21205_().m_41619_()
				? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
		((PlayerModel<MangekyoMadaraEntity>) (Object) this.f_115290_).f_102815_ = entity.m_21206_().m_41619_()
				? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
		super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
	}

	@Override
	public ResourceLocation m_5478_(MangekyoMadaraEntity entity) {
		return entity.isSusanooPhase() ? SUSANOO_TEXTURE : TEXTURE;
	}

	@Override
	protected void m_7546_(MangekyoMadaraEntity entity, PoseStack poseStack, float partialTick) {
		// In the Susanoo phase the whole model is enlarged about 4.44 times on each axis;
		// otherwise no extra scale is applied.
		if (entity.isSusanooPhase())
			poseStack.m_85841_(4.4444447F, 4.4444447F, 4.4444447F);
	}
}
