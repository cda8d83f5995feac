/*
 * Render layer that draws a creation-rebirth face overlay on player models. textureFor picks the
 * texture from the entity's effects, or forces the charge texture in the permanent variant, and a
 * compact eye setting swaps in a compact image. The overlay is drawn in the head's space through
 * HeadbandFaceMask, with the face region shifted by the player's eye offsets. Registration adds
 * the effect-driven variant to every player skin renderer.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.EyePositionSettings;
import com.galdetra.GaldeTra;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class CreationRebirthLayer <T extends LivingEntity> extends RenderLayer <T, PlayerModel <T>> {
	private static final ResourceLocation CHARGE_TEXTURE = texture("creation_rebirth_active.png");
	private static final ResourceLocation ACTIVE_TEXTURE = texture("creation_rebirth_charge.png");

	/**
	 * permanentCharge true ignores effects and always draws CHARGE_TEXTURE.
	 */
	private CreationRebirthLayer(RenderLayerParent <T, PlayerModel <T>> parent, boolean permanentCharge) {
		super( parent);
		this.permanentCharge = permanentCharge;
	}
	/**
	 * Factory for the permanent variant; the constructor stays private.
	 */
	static <T extends LivingEntity> CreationRebirthLayer <T> chargedSeal(RenderLayerParent <T, PlayerModel <T>> parent){
		return new CreationRebirthLayer <>(parent, true);
	}

	private final boolean permanentCharge;

	@Override
	public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packedLight,
			T entity, float limbSwing, float limbSwingAmount, float partialTick,
			float ageInTicks, float netHeadYaw, float headPitch) {
		if (entity.m_20145_()) return;
		// Only client players read their eye settings, so other entities never get the compact
		// texture.
		ResourceLocation texture = textureFor(entity, permanentCharge, entity instanceof AbstractClientPlayer && PlayerEyePositions.get(entity.m_20148_()).compactEyes());
		// A null texture means no matching effect, so nothing is drawn.
		if (texture == null) return;

		VertexConsumer vertices = buffers.m_6299_(RenderType.m_110473_(texture));
		pose.m_85836_();
		// Applying the head part's transform makes the overlay follow head rotation. The push
		// before it and the pop after drawing leave the pose unchanged for later layers.
		this.m_117386_().f_102808_.m_104299_(pose);
		boolean covered = entity instanceof AbstractClientPlayer p && HeadbandFaceMask.covered(p);
		// Non-player entities fall back to the default eye offsets.
		var offsets = entity instanceof AbstractClientPlayer ? PlayerEyePositions.get(entity.m_20148_()) : com.galdetra.EyePositionSettings.DEFAULT;
		drawFace(vertices, pose.m_85850_(), packedLight, covered, offsets);
		pose.m_85849_();
	}
	static ResourceLocation textureFor(LivingEntity entity, boolean permanentCharge, boolean compact){
		var original = textureFor(entity, permanentCharge);
		// Only ACTIVE_TEXTURE has a compact variant; a compact player who is charging keeps
		// CHARGE_TEXTURE.
		return compact && ACTIVE_TEXTURE.equals(original) ? texture("compact/creation_rebirth_charge.png") : original;
	}
	static ResourceLocation textureFor(LivingEntity entity, boolean permanentCharge){
		// Checked in order: permanentCharge, then the active effect, then the charging effect, so
		// an entity with both effects gets ACTIVE_TEXTURE.
		return permanentCharge ? CHARGE_TEXTURE
				: entity.m_21023_(GaldeTra.CREATION_REBIRTH_ACTIVE.get())
				? ACTIVE_TEXTURE : entity.m_21023_(GaldeTra.CREATION_REBIRTH_CHARGING.get())
				? CHARGE_TEXTURE : null;
	}
	// Draws the face region, shifted by the midpoint of the player's eye offsets.
	static void drawFace(VertexConsumer vertices, PoseStack.Pose pose, int light, boolean covered, com.galdetra.EyePositionSettings offsets) { var poseMatrix = pose.m_252922_(); var normalMatrix = pose.m_252943_();
	// Example: leftX 2 and rightX 4 give a horizontal shift of 3, and the vertical shift is
	// averaged the same way.
	HeadbandFaceMask.shiftedRegion(covered,vertices,poseMatrix,normalMatrix,40,8,48,16,light,4.02F,(offsets.leftX()+offsets.rightX())/2F,(offsets.leftY()+offsets.rightY())/2F);}
	private static ResourceLocation texture(String name) { return new ResourceLocation("galdetra", "textures/entity/" + name); }

	@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD,
			value = Dist.CLIENT)
	public static final class Registration {
		private Registration() {
		}
		@SubscribeEvent
		public static void layers(EntityRenderersEvent.AddLayers event) {
			for (String skin : event.getSkins()) {
				PlayerRenderer renderer = event.getSkin(skin);
				// Each skin renderer gets its own layer with permanentCharge false, so only
				// effects decide what it draws.
				if (renderer != null) renderer.m_115326_(new CreationRebirthLayer<>(renderer, false));
			}
		}
	}
}
