/*
 * Adds a render layer to each player skin renderer. On each call it first passes the pose, buffers
 * and light to five other head and face renderers. It then draws two eye quads in head space, one
 * per eye index, using per-player position settings and per-eye appearances. Each eye with a
 * texture is drawn through HeadbandFaceMask.eye, and every appearance except BYAKUGAN is drawn a
 * second time with a glow render type. The faceRegion overloads turn skin texture coordinates on
 * the head's front face into model-space quads. LayerRegistration attaches one layer per renderer
 * when the renderers are built.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.EyePositionSettings;
import com.galdetra.PlayerEyeAppearance;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class SharinganEyesLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
	
	/**
	 * Incremented once per Tenseigan eye drawn, so a render call adds two when both eyes show it.
	 * Being static, it is shared by every layer instance and every player.
	 */
	private static long tenseiganFrames;
	
	/** Number of Tenseigan eyes rendered so far. */
	public static long tenseiganRenderedFrames() {
		return tenseiganFrames;
	}
	
	public SharinganEyesLayer(
			RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
		super(parent);
	}
	
	/**
	 * The horn, karma, heaven seal and sage face draws run before the eye early-return, so they
	 * still appear when the eyes are skipped.
	 */
	public void render(PoseStack pose, MultiBufferSource buffers, int light,
			AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
			float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
		KaguyaRenderer.renderKarmaHorn(pose, buffers, light, player,
				m_117386_().f_102808_);
		RinneSharinganCurioRenderer.renderKarma(pose, buffers, light, player,
				m_117386_());
		HeavenSealEyes.render(pose, buffers, light, player, m_117386_().f_102808_);
		// The sage face is skipped while the heaven seal is shown.
		if (HeavenSealAppearance.stage(player) <= 0)
			ToadSageModeLayer.renderFace(pose, buffers, light, player,
					m_117386_().f_102808_);
		// Both checks end the method before m_85836_ is called, so the closing m_85849_ is not
		// needed on this path.
		if (player.m_20145_() || !PlayerTransformationSkinLayer.allowsFaceOverlays(player))
			return;
		// One settings object, looked up by m_20148_, supplies both eyes' offsets, rotations and
		// the compactEyes choice.
		EyePositionSettings positions = PlayerEyePositions.get(player.m_20148_());
		pose.m_85836_();
		// Draw the eyes in head space.
		m_117386_().f_102808_.m_104299_(pose);
		// The matrix and normal matrix are read once after the head transform and reused for every
		// quad below, for both eyes and both passes.
		var last = pose.m_85850_();
		Matrix4f matrix = last.m_252922_();
		Matrix3f normals = last.m_252943_();
		boolean brimCover = HeadbandFaceMask.covered(player);
		// Index 0 is the left eye and 1 the right, and each looks up its own appearance, so the
		// eyes can differ. An appearance whose texture is null for the current compactEyes setting
		// draws nothing for that eye, not even the glow.
		for (int i = 0; i < 2; i++) {
			PlayerEyeAppearance appearance = PlayerEyeAppearances.get(player.m_20148_(), i);
			ResourceLocation texture = appearance.texture(positions.compactEyes());
			if (texture == null)
				continue;
			boolean leftEye = i == 0;
			VertexConsumer eye = buffers.m_6299_(RenderType.m_110458_(texture));
			// The fifth argument is 45 for the left eye and 41 for the right. Only BYAKUGAN is
			// drawn with the entity's light; every other appearance uses the constant 15728880.
			// The boolean after compactEyes tells whether the appearance has a compact texture.
			HeadbandFaceMask.eye(brimCover, eye, matrix, normals,
					leftEye ? 45.0F : 41.0F,
					appearance == PlayerEyeAppearance.BYAKUGAN ? light : 15728880,
					leftEye ? positions.leftX() : positions.rightX(),
					leftEye ? positions.leftY() : positions.rightY(),
					positions.compactEyes(),
					appearance.compactTexture != null,
					leftEye ? positions.leftRotation() : positions.rightRotation());
			if (appearance == PlayerEyeAppearance.TENSEIGAN)
				tenseiganFrames++;
			// Every eye except the Byakugan gets an extra full-bright glow pass.
			if (appearance != PlayerEyeAppearance.BYAKUGAN) {
				// Repeats the base pass's arguments exactly, except that the light is forced to
				// 15728880 and the buffer comes from DojutsuGlowRenderType over the same texture.
				VertexConsumer glow = buffers.m_6299_(DojutsuGlowRenderType.m_110488_(texture));
				HeadbandFaceMask.eye(brimCover, glow, matrix, normals,
						leftEye ? 45.0F : 41.0F,
						15728880,
						leftEye ? positions.leftX() : positions.rightX(),
						leftEye ? positions.leftY() : positions.rightY(),
						positions.compactEyes(),
						appearance.compactTexture != null,
						leftEye ? positions.leftRotation() : positions.rightRotation());
			}
		}
		pose.m_85849_();
	}
	
	/** The front face of cuboid -4..4 x -8..0, drawn at its original Steve UV. */
	static void faceRegion(VertexConsumer consumer, Matrix4f matrix, Matrix3f normals,
			float leftU, float topV, float rightU, float bottomV, int light) {
		// A radius of 4.02 gives z = -4.02/16, so the quad lies slightly in front of a face at
		// depth 4 rather than in its plane.
		faceRegion(consumer, matrix, normals, leftU, topV, rightU, bottomV, light, 4.02F);
	}
	
	static void faceRegion(VertexConsumer consumer, Matrix4f matrix, Matrix3f normals,
			float leftU, float topV, float rightU, float bottomV, int light, float radius) {
		// vScale 1 and vOffset 0 leave the V coordinates as given.
		faceRegion(consumer, matrix, normals, leftU, topV, rightU, bottomV, light,
				radius, 1.0F, 0.0F);
	}
	
	/**
	 * Maps pixel coordinates to model units of 1/16. For example, leftU 40 gives x = -4/16, rightU
	 * 48 gives 4/16, topV 8 gives y = -8/16 and bottomV 16 gives 0. Only the texture V is scaled
	 * and offset before dividing by 64; positions always use the raw V values.
	 */
	static void faceRegion(VertexConsumer consumer, Matrix4f matrix, Matrix3f normals,
			float leftU, float topV, float rightU, float bottomV, int light,
			float radius, float vScale, float vOffset) {
		float left = (-4.0F + (leftU - 40.0F)) / 16.0F;
		float right = (-4.0F + (rightU - 40.0F)) / 16.0F;
		float top = (-8.0F + (topV - 8.0F)) / 16.0F;
		float bottom = (-8.0F + (bottomV - 8.0F)) / 16.0F;
		float z = -radius / 16.0F;
		// Vertices are emitted bottom-left, bottom-right, top-right, top-left, a fixed winding
		// order.
		vertex(consumer, matrix, normals, left, bottom, z, leftU / 64.0F,
				(bottomV * vScale + vOffset) / 64.0F, light);
		vertex(consumer, matrix, normals, right, bottom, z, rightU / 64.0F,
				(bottomV * vScale + vOffset) / 64.0F, light);
		vertex(consumer, matrix, normals, right, top, z, rightU / 64.0F,
				(topV * vScale + vOffset) / 64.0F, light);
		vertex(consumer, matrix, normals, left, top, z, leftU / 64.0F,
				(topV * vScale + vOffset) / 64.0F, light);
	}
	
	/**
	 * The colour call gets 255 on all four channels and the normal is fixed at (0, 0, -1), so the
	 * texture alone decides the look.
	 */
	private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normals,
			float x, float y, float z, float u, float v, int light) {
		consumer.m_252986_(matrix, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(light)
				.m_252939_(normals, 0.0F, 0.0F, -1.0F).m_5752_();
	}
	
	/**
	 * Bridge for the untyped Entity signature. The cast requires the layer to be attached only to
	 * player renderers, which is what LayerRegistration does.
	 */
	public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
			Entity entity, float limbSwing,
			float limbSwingAmount, float partialTick, float ageInTicks,
			float netHeadYaw, float headPitch) {
		render(pose, buffers, light, (AbstractClientPlayer) entity, limbSwing,
				limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
	}
	
	@Mod.EventBusSubscriber(modid = "galdetra",
			bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class LayerRegistration {
		
		private LayerRegistration() {
		}
		
		@SubscribeEvent
		public static void addSharinganEyeLayers(EntityRenderersEvent.AddLayers event) {
			// Every skin name the event reports is visited and null renderers are skipped, so each
			// available player renderer gets its own layer instance.
			for (String skin : event.getSkins()) {
				PlayerRenderer renderer = event.getSkin(skin);
				if (renderer != null)
					renderer.m_115326_(new SharinganEyesLayer(renderer));
			}
		}
	}
}
