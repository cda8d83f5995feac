/*
 * Redirects two calls inside LivingEntityRenderer.render. The body's buffer lookup goes to
 * PlayerTransformationSkinLayer.skinVertices. The model draw is replaced by a chain of checks that
 * draws nothing, two parts only, the model with six overlay parts hidden, or the whole model. The
 * checks run in order and the first match returns, so earlier cases win over later ones.
 */
package com.galdetra.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.ChakraModeEvents;
import com.galdetra.KageSoseiEntity;
import com.galdetra.NpcWings;
import com.galdetra.ShadowCloneEntity;
import com.galdetra.GaldeTra;
import com.galdetra.VillainBossEntity;
import com.galdetra.VillainBosses;
import com.galdetra.client.AccessoryVisibility;
import com.galdetra.client.PlayerSageAppearances;
import com.galdetra.client.PlayerTransformationSkinLayer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the body skin buffer and decides how much of the living model is
 * drawn for transformed players, their clones and player-skinned bosses.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class BijuuPlayerBodyMixin {
	/**
	 * Every getBuffer call in render comes here, and the entity is passed along so the skin layer
	 * can choose vertices per entity.
	 */
	@Redirect(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/MultiBufferSource;getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"))
	private VertexConsumer galdetra$bodySkin(MultiBufferSource buffers, RenderType layer,
	                                          LivingEntity entity, float yaw, float partial,
	                                          PoseStack pose, MultiBufferSource source, int light) {
		return PlayerTransformationSkinLayer.skinVertices(buffers, layer, entity);
	}

	@Redirect(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V"))
	private void galdetra$renderBijuuHeadOnly(EntityModel<?> model, PoseStack pose,
	                                           VertexConsumer vertices, int light, int overlay,
	                                           float red, float green, float blue, float alpha,
	                                           LivingEntity entity, float yaw, float partial,
	                                           PoseStack matrices, MultiBufferSource source,
	                                           int packedLight) {
		// Mobs with a Susanoo style draw no model body.
		if (entity instanceof Mob mob && NpcWings.susanooStyle(mob) >= 0) return;
		// Players are their own source. A ShadowCloneEntity that is not a KageSoseiEntity uses the
		// result of m_269323_ when that result is a Player, and every other entity gets null.
		net.minecraft.world.entity.player.Player appearanceSource=entity instanceof net.minecraft.world.entity.player.Player p?p:entity instanceof ShadowCloneEntity c&&!(c instanceof KageSoseiEntity)&&c.m_269323_() instanceof net.minecraft.world.entity.player.Player owner?owner:null;
		// Clones follow their player here: if that player uses an imported body or a chakra mode
		// with a boss chakra head, no model is drawn.
		if(appearanceSource!=null&&(PlayerTransformationSkinLayer.usesImportedBody(appearanceSource)||PlayerTransformationSkinLayer.hasBossChakraHead(ChakraModeEvents.mode(appearanceSource)))) return;
		if (entity instanceof net.minecraft.world.entity.player.Player sageBody) {
			// Tint the player by its sage gate skin colour.
			int tint=PlayerSageAppearances.gateSkinTint(sageBody);
			// The tint is packed as 0xRRGGBB and scales each channel. Example: 0xFF8000 keeps red
			// at 1.0, scales green by 128/255, about 0.5, and sets blue to 0.
			red*=((tint>>16)&255)/255f;green*=((tint>>8)&255)/255f;blue*=(tint&255)/255f;
		}
		// A boss counts as player-skinned only with the TONERI profile and while it has the
		// Tenseigan chakra mode effect.
		boolean playerSkinBoss=entity instanceof VillainBossEntity boss&&boss.profile()==VillainBosses.Profile.TONERI&&boss.m_21023_(GaldeTra.TENSEIGAN_CHAKRA_MODE_EFFECT.get());
		if (((entity instanceof net.minecraft.world.entity.player.Player player
				&& PlayerTransformationSkinLayer.usesPlayerSkin(player))
				|| playerSkinBoss)
				&& model instanceof PlayerModel<?> playerModel) {
			// Only the head and, unless hidden, the hat layer are drawn.
			playerModel.f_102808_.m_104306_(pose, vertices, light, overlay, red, green, blue, alpha);
			// A boss is never an AbstractClientPlayer, so it always gets the second part.
			if (!(entity instanceof net.minecraft.client.player.AbstractClientPlayer desiredPlayer)
					|| !AccessoryVisibility.hidesSkinOverlay(desiredPlayer)) {
				playerModel.f_102809_.m_104306_(pose, vertices, light, overlay, red, green, blue, alpha);
			}
			// Returning here stops the full model from also being drawn.
			return;
		}
		// For untransformed client players who hide the skin overlay, the whole model is drawn
		// with these six parts switched off.
		if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player
				&& !PlayerTransformationSkinLayer.isActive(player)
				&& AccessoryVisibility.hidesSkinOverlay(player)
				&& model instanceof PlayerModel<?> playerModel) {
			ModelPart[] parts = {playerModel.f_102809_, playerModel.f_103378_, playerModel.f_103374_,
				playerModel.f_103375_, playerModel.f_103376_, playerModel.f_103377_};
			// The original flags are saved so they can be restored after the draw.
			boolean[] visible = new boolean[parts.length];
			for (int index = 0; index < parts.length; index++) {
				visible[index] = parts[index].f_104207_;
				// Hide the skin overlay parts for this render only.
				parts[index].f_104207_ = false;
			}
			// The finally block restores the flags even if drawing throws, because the parts stay
			// on the model for later renders and a flag left false would keep them hidden.
			try {
				model.m_7695_(pose, vertices, light, overlay, red, green, blue, alpha);
			} finally {
				for (int index = 0; index < parts.length; index++) {
					parts[index].f_104207_ = visible[index];
				}
			}
			return;
		}
		// Default case: the whole model, with the tint applied if the entity is a player.
		model.m_7695_(pose, vertices, light, overlay, red, green, blue, alpha);
	}
}
