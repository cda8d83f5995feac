/*
 * Render layer that draws heaven-seal wings on players in full form, using the body part's
 * transform. The typed render method holds the logic, and a nested subscriber adds one layer to
 * each player skin renderer.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class CursedSealHeavenLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
	public CursedSealHeavenLayer(PlayerRenderer parent) {
		super(parent);
	}

	public void render(PoseStack pose, MultiBufferSource buffers, int light,
			AbstractClientPlayer player, float swing, float amount, float partial,
			float age, float yaw, float pitch) {
		// Wings are skipped unless the player is in full form; the two player checks after that
		// can skip them as well.
		if (!HeavenSealAppearance.fullForm(player) || player.m_20145_() || player.m_5833_())
			return;
		pose.m_85836_();
		// Applying the body part's transform keeps the wings attached to the torso as it moves.
		// The push before it and the pop after drawing restore the pose for other layers.
		this.m_117386_().f_102810_.m_104299_(pose);
		HeavenSealWingsModel.renderPlayer(pose, buffers, light, player, partial);
		pose.m_85849_();
	}

	// Layer render entry point; delegates to the typed implementation.
	@Override
	public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
			AbstractClientPlayer entity, float swing, float amount, float partial,
			float age, float yaw, float pitch) {
		render(pose, buffers, light, entity,
				swing, amount, partial, age, yaw, pitch);
	}

	@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class HeavenSealLayerRegistration {
		@SubscribeEvent
		public static void addHeavenSealLayers(EntityRenderersEvent.AddLayers event) {
			for (String skin : event.getSkins()) {
				PlayerRenderer renderer = event.getSkin(skin);
				// Each skin renderer gets its own layer instance; a null renderer for a skin is
				// skipped.
				if (renderer != null)
					renderer.m_115326_(new CursedSealHeavenLayer(renderer));
			}
		}
	}
}
