/*
 * Draws a boss from a JSON mesh instead of the player model's own cubes. The constructor reads
 * textured quad batches, each tied to a named body part. A render layer then draws every batch
 * through that part's current pose plus a stored rest rotation. The inner model keeps the
 * inherited animation but draws nothing itself, and it raises the casting arm while hand casting
 * is active. On the head batch with the main skin an extra eye overlay is drawn, and static
 * counters record drawn frames, split by shrink phase, for other package code to read.
 */
package com.galdetra.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.VillainBossEntity;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import virtuoel.pehkui.api.ScaleTypes;

public final class IsshikiRenderer extends MobRenderer<VillainBossEntity, PlayerModel<VillainBossEntity>> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra",
			"textures/entity/isshiki_0.png");
	private static final ResourceLocation KOKUGAN = new ResourceLocation("galdetra",
			"textures/entity/compact/kokugan_eyes.png");
	/**
	 * Eye position shared by both Kokugan passes on the head.
	 */
	private static final BossEyesLayer.Eye RIGHT_EYE = new BossEyesLayer.Eye(9, 12, 1);

	/**
	 * One mesh chunk: part names one of six player-model parts, quads holds faces of four vertices
	 * with x, y, z, u, v each, and rest holds three angles applied after the part's pose.
	 */
	private record Batch(String part, ResourceLocation texture, float[][][] quads, float[] rest) {
	}

	private final List<Batch> batches = new ArrayList<>();

	/**
	 * The counters are static, so they add up across every instance of this renderer, and nothing
	 * in this class resets them.
	 */
	private static long normalFrames;
	private static long shrunkFrames;
	private static long kokuganFrames;

	/**
	 * Returns the shrunk-phase count when phase2 is true, otherwise the normal count; both rise
	 * only when the layer draws the whole mesh.
	 */
	static long renderedFrames(boolean phase2) {
		return phase2 ? shrunkFrames : normalFrames;
	}

	static long renderedKokuganFrames() {
		return kokuganFrames;
	}

	private static final class Model extends PlayerModel<VillainBossEntity> {
		Model(ModelPart root) {
			super(root, false);
		}

		@Override
		public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
				float red, float green, float blue, float alpha) {
			// Geometry is drawn from the mesh batches; this model only supplies the pose.
		}

		@Override
		public void m_6973_(VillainBossEntity boss, float limbSwing, float limbSwingAmount,
				float ageInTicks, float netHeadYaw, float headPitch) {
			super.m_6973_(boss, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
			// This runs after the inherited pose so the override wins; the arm copies the head's
			// angles, with a quarter turn (-π/2) added on the first axis to lift it forward.
			if (ForwardHandCasting.active(boss)) {
				// Point the casting arm forward along the head's direction.
				ModelPart cast = ForwardHandCasting.castingArm(boss) == HumanoidArm.LEFT ? f_102812_ : f_102811_;
				cast.f_104203_ = -1.5707964F + f_102808_.f_104203_;
				cast.f_104204_ = f_102808_.f_104204_;
				cast.f_104205_ = 0F;
			}
		}
	}

	public IsshikiRenderer(EntityRendererProvider.Context context) {
		super(context, new Model(context.m_174023_(ModelLayers.f_171162_)), 0.6F);
		// The mesh loads once per renderer construction; any failure, from a missing resource to a
		// malformed array, is rethrown as IllegalStateException, so the renderer cannot be built
		// without its mesh.
		try (BufferedReader reader = Minecraft.m_91087_().m_91098_().m_215593_(new ResourceLocation(
				"galdetra", "meshes/entity/isshiki.mesh.json")).m_215508_()) {
			JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
			JsonArray textures = json.getAsJsonArray("textures");
			JsonObject rotations = json.getAsJsonObject("restRotations");
			for (JsonElement element : json.getAsJsonArray("batches")) {
				JsonObject batch = element.getAsJsonObject();
				JsonArray quadJson = batch.getAsJsonArray("quads");
				// Every face is read as exactly four vertices of five floats; a shorter array
				// throws and aborts the whole load.
				float[][][] quads = new float[quadJson.size()][4][5];
				for (int face = 0; face < quadJson.size(); face++)
					for (int vertex = 0; vertex < 4; vertex++)
						for (int value = 0; value < 5; value++)
							quads[face][vertex][value] = quadJson.get(face).getAsJsonArray().get(vertex)
									.getAsJsonArray().get(value).getAsFloat();
				String part = batch.get("part").getAsString();
				float[] rest = new float[3];
				// Parts absent from restRotations, or a file without that object, keep rest at
				// zero and follow the model pose unchanged.
				if (rotations != null && rotations.has(part))
					for (int axis = 0; axis < 3; axis++)
						rest[axis] = rotations.getAsJsonArray(part).get(axis).getAsFloat();
				// "texture" is an index into the top-level textures array, resolved under the
				// galdetra namespace.
				batches.add(new Batch(part,
						new ResourceLocation("galdetra",
								textures.get(batch.get("texture").getAsInt()).getAsString()),
						quads, rest));
			}
		} catch (Exception exception) {
			throw new IllegalStateException("Cannot load supplied Isshiki model", exception);
		}
		m_115326_(new Geometry(this));
	}

	@Override
	protected void m_7546_(VillainBossEntity boss, PoseStack poseStack, float partialTick) {
		poseStack.m_85841_(1.2F, 1.2F, 1.2F);
	}

	@Override
	public ResourceLocation m_5478_(VillainBossEntity boss) {
		return TEXTURE;
	}

	private final class Geometry extends RenderLayer<VillainBossEntity, PlayerModel<VillainBossEntity>> {
		Geometry(IsshikiRenderer parent) {
			super(parent);
		}

		@Override
		public void m_6494_(PoseStack poseStack, MultiBufferSource source,
				int packedLight, VillainBossEntity boss, float limbSwing, float limbSwingAmount, float partialTick,
				float ageInTicks, float netHeadYaw, float headPitch) {
			// Returning here also skips the counters, so frames in this state are not counted.
			if (boss.m_20145_())
				return;
			PlayerModel<VillainBossEntity> model = m_117386_();
			int overlay = LivingEntityRenderer.m_115338_(boss, 0F);
			for (Batch batch : batches) {
				ModelPart part = switch (batch.part) {
					case "head" -> model.f_102808_;
					case "body" -> model.f_102810_;
					case "right_arm" -> model.f_102811_;
					case "left_arm" -> model.f_102812_;
					case "right_leg" -> model.f_102813_;
					case "left_leg" -> model.f_102814_;
					// An unknown part name stops rendering with an exception instead of skipping
					// the batch.
					default -> throw new IllegalStateException(batch.part);
				};
				// This push and the pop at the end keep one batch's part and rest transforms from
				// leaking into the next batch.
				poseStack.m_85836_();
				part.m_104299_(poseStack);
				// The first two rest angles are applied negated and the third as stored.
				poseStack.m_252781_(Axis.f_252529_.m_252977_(-batch.rest[0]));
				poseStack.m_252781_(Axis.f_252436_.m_252977_(-batch.rest[1]));
				poseStack.m_252781_(Axis.f_252403_.m_252977_(batch.rest[2]));
				VertexConsumer consumer = source.m_6299_(RenderType.m_110458_(batch.texture));
				for (float[][] quad : batch.quads) {
					Vec3 a = new Vec3(quad[0][0], quad[0][1], quad[0][2]);
					Vec3 b = new Vec3(quad[1][0], quad[1][1], quad[1][2]);
					Vec3 c = new Vec3(quad[2][0], quad[2][1], quad[2][2]);
					// Each quad gets one flat normal from the cross product of its two edges
					// leaving vertex 0, e.g. a=(0,0,0), b=(1,0,0), c=(0,1,0) gives (0,0,1).
					Vec3 normal = b.m_82546_(a).m_82537_(c.m_82546_(a)).m_82541_();
					for (float[] vertex : quad)
						consumer.m_252986_(poseStack.m_85850_().m_252922_(), vertex[0], vertex[1], vertex[2])
								.m_6122_(255, 255, 255, 255).m_7421_(vertex[3], vertex[4]).m_86008_(overlay)
								.m_85969_(packedLight).m_252939_(poseStack.m_85850_().m_252943_(),
										(float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
								.m_5752_();
				}
				// This is checked per batch, so the counter rises once for each head batch using
				// the main skin in a frame.
				if (batch.part.equals("head") && batch.texture.equals(TEXTURE)) {
					// Draw the Kokugan over the right eye, then a full-bright glow pass on top.
					BossEyesLayer.drawEye(source.m_6299_(RenderType.m_110458_(KOKUGAN)), poseStack.m_85850_(),
							RIGHT_EYE, 41F, 12F, 1F, 15728880);
					BossEyesLayer.drawEye(source.m_6299_(DojutsuGlowRenderType.m_110488_(KOKUGAN)),
							poseStack.m_85850_(), RIGHT_EYE, 41F, 12F, 1F, 15728880);
					kokuganFrames++;
				}
				poseStack.m_85849_();
			}
			// Counted once per drawn frame after all batches: a base scale below 0.2 counts as
			// shrunk, e.g. 0.1 raises shrunkFrames and 1.0 raises normalFrames.
			if (ScaleTypes.BASE.getScaleData(boss).getScale() < 0.2F)
				shrunkFrames++;
			else
				normalFrames++;
		}
	}
}
