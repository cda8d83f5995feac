/*
 * Renders shadow and technique clones as players, choosing model, outer-layer visibility and
 * texture per entity at draw time. m_7392_ points the shared model field at a wide or slim
 * PlayerModel before delegating, so every layer added in the constructor sees that choice. m_5478_
 * walks a priority chain ending at the owner's skin, and npcTexture borrows the texture of a dummy
 * entity of the cloned NPC type, cached per level.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.ShadowCloneEntity;
import com.galdetra.TechniqueCloneEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Shadow clones copy the skin of their owning player, or the texture of the NPC they were cloned from.
 */
public class ShadowCloneRenderer extends MobRenderer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> {
	private static final ResourceLocation SAND = new ResourceLocation("minecraft", "textures/block/sand.png");
	private final PlayerModel<ShadowCloneEntity> standardModel;
	private final PlayerModel<ShadowCloneEntity> slimModel;
	private Level appearanceLevel;
	/**
	 * Maps entity-type id strings to a dummy entity of that type, valid only for appearanceLevel.
	 */
	private final Map<String, Entity> npcAppearances = new HashMap<>();

	public ShadowCloneRenderer(EntityRendererProvider.Context context) {
		super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
		this.standardModel = this.f_115290_;
		this.slimModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
		m_115326_(new CloneTransformationLayer(this, context));
		m_115326_(new CloneAccessoryLayer(this, context));
		m_115326_(new RenderLayer<>(this) {
			@Override
			public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int light, ShadowCloneEntity clone, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
				// Only visible technique clones flagged as sand clones get the sand film; every
				// other clone skips this layer.
				if (!(clone instanceof TechniqueCloneEntity technique) || !technique.isSandClone() || clone.m_20145_()) return;
				// Opacity fades from 0.85 at spawn to 0.38 after 12 ticks and then holds: at age 6
				// it is 0.38 + 0.47·0.5 = 0.615.
				float exposed = 0.38F + 0.47F * Math.max(0.0F, 1.0F - (clone.f_19797_ + partialTick) / 12.0F);
				VertexConsumer grains = buffer.m_6299_(RenderType.m_110473_(SAND));
				int overlay = LivingEntityRenderer.m_115338_(clone, 0.0F);
				PlayerModel<ShadowCloneEntity> body = m_117386_();
				// Redraws the six main body parts with the sand texture, tinted sandy at that
				// alpha, over the already drawn body.
				for (ModelPart part : List.of(body.f_102808_, body.f_102810_, body.f_102812_, body.f_102811_, body.f_102814_, body.f_102813_))
					part.m_104306_(poseStack, grains, light, overlay, 1.0F, 0.89F, 0.68F, exposed);
			}
		});
		m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
	}
	boolean usesSlimModel() { return this.f_115290_ == this.slimModel; }

	@Override
	public void m_7392_(ShadowCloneEntity clone, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
		// Shinobi and Konan clones default to slim; a clone owned by a client player instead takes
		// the owner's skin model, falling back to wide while a transformation is active.
		this.f_115290_ = clone.isShinobiClone()
			|| (clone instanceof TechniqueCloneEntity technique && technique.isKonanClone())
			? this.slimModel : this.standardModel;
		var owner = clone.m_269323_();
		if (owner instanceof AbstractClientPlayer player)
			this.f_115290_ = "slim".equals(player.m_108564_()) && !PlayerTransformationSkinLayer.isActive(player)
				? this.slimModel : this.standardModel;
		// The outer skin layers stay hidden when the owner's accessories hide them, unless a transformation is active.
		boolean showSkinOverlay = !(owner instanceof AbstractClientPlayer player)
			|| PlayerTransformationSkinLayer.isActive(player) || !AccessoryVisibility.hidesSkinOverlay(player);
		// Both models are shared by every clone this renderer draws, so the flags are written on
		// the chosen one each frame rather than left from the previous clone.
		this.f_115290_.f_102809_.f_104207_ = showSkinOverlay;
		this.f_115290_.f_103378_.f_104207_ = showSkinOverlay;
		this.f_115290_.f_103374_.f_104207_ = showSkinOverlay;
		this.f_115290_.f_103375_.f_104207_ = showSkinOverlay;
		this.f_115290_.f_103376_.f_104207_ = showSkinOverlay;
		this.f_115290_.f_103377_.f_104207_ = showSkinOverlay;
		super.m_7392_(clone, entityYaw, partialTick, poseStack, buffer, packedLight);
	}

	@Override
	protected void m_7546_(ShadowCloneEntity clone, PoseStack poseStack, float partialTick) {
		// Player-owned clones get the 0.9375 scale vanilla applies to players, matching their
		// owner's size.
		if (clone.m_269323_() instanceof Player) poseStack.m_85841_(0.9375F, 0.9375F, 0.9375F);
	}

	@Override
	public ResourceLocation m_5478_(ShadowCloneEntity entity) {
		// Order matters: shinobi, Deidara, Konan and adult Naruto clones take fixed textures
		// first, then an NPC-type appearance, then npcStyle, where 2 picks hashirama and any other
		// nonzero value naruto, and finally the owner.
		if (entity.isShinobiClone()) return ShinobiSkins.texture(entity.shinobiVariant());
		if (entity instanceof TechniqueCloneEntity technique && technique.isDeidaraClone())
			return new ResourceLocation("galdetra", "textures/entity/deidara.png");
		if (entity instanceof TechniqueCloneEntity technique && technique.isKonanClone())
			return new ResourceLocation("galdetra", "textures/entity/konan.png");
		if (entity.isAdultNarutoClone()) return AdultNarutoRenderer.TEXTURE;
		var npcTexture = npcTexture(entity);
		if (npcTexture != null) return npcTexture;
		if (entity.npcStyle() != 0)
			return new ResourceLocation("galdetra", "textures/entity/" + (entity.npcStyle() == 2 ? "hashirama" : "naruto") + ".png");
		var uuid = entity.m_21805_();
		// The owner is looked up by UUID in the clone's level; if that player is not loaded, the
		// clone gets the default skin derived from the UUID.
		var player = uuid == null ? null : entity.m_9236_().m_46003_(uuid);
		if (player instanceof AbstractClientPlayer clientPlayer)
			return PlayerTransformationSkinLayer.isActive(clientPlayer) ? PlayerTransformationSkinLayer.textureFor(clientPlayer) : clientPlayer.m_108560_();
		return uuid == null ? DefaultPlayerSkin.m_118626_() : DefaultPlayerSkin.m_118627_(uuid);
	}

	private ResourceLocation npcTexture(ShadowCloneEntity entity) {
		if (entity.npcCloneType().isEmpty()) return null;
		// Comparing levels by identity drops dummies made for a previous world.
		if (appearanceLevel != entity.m_9236_()) {
			npcAppearances.clear();
			appearanceLevel = entity.m_9236_();
		}
		// If the id does not parse or no entity type is registered for it, the function returns
		// null, which computeIfAbsent does not store, so the lookup repeats on later frames.
		var appearance = npcAppearances.computeIfAbsent(entity.npcCloneType(), key -> {
			var id = ResourceLocation.m_135820_(key);
			var type = id == null ? null : BuiltInRegistries.f_256780_.m_6612_(id).orElse(null);
			return type == null ? null : type.m_20615_(entity.m_9236_());
		});
		// Clone-type appearances are ignored, so the texture falls through to the later rules.
		if (appearance == null || appearance instanceof ShadowCloneEntity) return null;
		var renderer = Minecraft.m_91087_().m_91290_().m_114382_(appearance);
		return renderer.m_5478_(appearance);
	}
}
