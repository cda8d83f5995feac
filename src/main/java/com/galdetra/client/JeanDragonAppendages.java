package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.ChakraModeEvents;
import com.galdetra.wings.client.flight.FlightViews;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

/** Appearance-only dragon wings and tail drawn on a player's body. */
public final class JeanDragonAppendages {
	/** Minecraft's own Ender Dragon skin. */
	static final ResourceLocation DRAGON_TEXTURE = new ResourceLocation("minecraft",
			"textures/entity/enderdragon/dragon.png");
	/**
	 * These dragon parts are shared statics. poseWing and render overwrite their pose on every
	 * call, so a pose must be set just before each draw.
	 */
	private static final ModelPart ROOT = EnderDragonRenderer.m_173974_().m_171564_();
	private static final ModelPart LEFT = ROOT.m_171324_("left_wing");
	private static final ModelPart RIGHT = ROOT.m_171324_("right_wing");
	private static final ModelPart TAIL = ROOT.m_171324_("neck");

	private JeanDragonAppendages() {
	}

	public static void render(PoseStack stack, MultiBufferSource source, Player player, ModelPart bodyPart,
			float partialTick) {
		// With colour multipliers of 0, the dragon skin draws as a black shape at full light.
		render(stack, source.m_6299_(RenderType.m_110458_(DRAGON_TEXTURE)), player, bodyPart, partialTick,
				15728880, 0F, 1F);
	}

	static void renderDemon(PoseStack stack, MultiBufferSource source, Player player, ModelPart bodyPart,
			float partialTick, int light, int skinAlpha) {
		// Alpha below 255 switches to the translucent render type and full-bright light. At 255
		// the opaque type and the given light are used.
		boolean overlay = skinAlpha < 255;
		ResourceLocation texture = BeastChakraSkins.jeanDemonAppendages();
		VertexConsumer vertices = source.m_6299_(overlay ? RenderType.m_110473_(texture)
				: RenderType.m_110458_(texture));
		render(stack, vertices, player, bodyPart, partialTick, overlay ? 15728880 : light, 1F,
				skinAlpha / 255F);
	}

	private static void render(PoseStack stack, VertexConsumer vertices, Player player, ModelPart bodyPart,
			float partialTick, int light, float brightness, float opacity) {
		float age = player.f_19797_ + partialTick, flight = FlightViews.flyingAmount(player, partialTick);
		// Wings and tail each start again from the body pose, so the tail does not inherit the
		// wing offset and scale.
		stack.m_85836_();
		bodyPart.m_104299_(stack);
		wingAttachment(stack);
		for (int side = 0; side < 2; side++) {
			ModelPart wing = poseWing(side == 0, age, flight);
			wing.m_104306_(stack, vertices, light, OverlayTexture.f_118083_,
					brightness, brightness, brightness, opacity);
		}
		stack.m_85849_();
		stack.m_85836_();
		bodyPart.m_104299_(stack);
		// The tail is a chain of the dragon's neck segments, anchored at the rider's rear.
		stack.m_85837_(0D, 0.7D, 0.125D);
		stack.m_85841_(0.3F, 0.3F, 0.3F);
		// The shared neck part is reset here, and the yaw of π turns the chain to face backward.
		TAIL.m_104227_(0F, 0F, 0F);
		TAIL.f_104205_ = TAIL.f_104203_ = 0F;
		TAIL.f_104204_ = (float) Math.PI;
		// The tail tilt moves from -0.12 when grounded to 0.05 in full flight.
		stack.m_252781_(Axis.f_252529_.m_252961_(Mth.m_14179_(flight, -0.12F, 0.05F)));
		// Sway the tail with the body's turn rate.
		float turn = Mth.m_14036_(Mth.m_14177_(player.f_20883_ - player.f_20884_), -12F, 12F)
				* 0.017453292F;
		// Twelve segments, each 0.625 apart (0.3125 before and after drawing). Rotations build up
		// along the chain, and the 0.45 phase step per segment makes the sway travel down it.
		for (int segment = 0; segment < 12; segment++) {
			stack.m_252781_(Axis.f_252436_.m_252961_(Mth.m_14031_(age * 0.08F - segment * 0.45F) * 0.035F
					- turn * 0.08F));
			stack.m_252781_(Axis.f_252529_.m_252961_(Mth.m_14031_(age * 0.08F - segment * 0.45F) * 0.012F));
			stack.m_252880_(0F, 0F, 0.3125F);
			TAIL.m_104306_(stack, vertices, light, OverlayTexture.f_118083_, brightness, brightness, brightness,
					opacity);
			stack.m_252880_(0F, 0F, 0.3125F);
		}
		stack.m_85849_();
	}

	/** Offset and scale from the body to the wing roots. */
	private static void wingAttachment(PoseStack stack) {
		stack.m_85837_(0D, 0.22D, 0.18D);
		stack.m_85841_(0.3F, 0.3F, 0.3F);
	}

	/** Poses one wing and its tip for the given time and flight amount. */
	private static ModelPart poseWing(boolean left, float age, float flight) {
		ModelPart wing = left ? LEFT : RIGHT;
		float side = left ? 1F : -1F, wingBeat = age * 0.35F;
		wing.m_104227_(side * 6F, 0F, 0F);
		// flight 0 gives the folded resting pose and flight 1 the flapping one. side mirrors every
		// angle for the right wing.
		wing.f_104203_ = -1.5707964F + Mth.m_14179_(flight, 0.15F, 0.125F - Mth.m_14089_(wingBeat) * 0.2F);
		wing.f_104204_ = side * Mth.m_14179_(flight, -0.35F, -0.25F);
		wing.f_104205_ = side * Mth.m_14179_(flight, -0.45F
				+ Mth.m_14031_(age * 0.06F) * 0.025F, -(Mth.m_14031_(wingBeat) + 0.125F) * 0.8F);
		ModelPart tip = wing.m_171324_(left ? "left_wing_tip" : "right_wing_tip");
		tip.f_104204_ = side * Mth.m_14179_(flight, -0.6F, 0F);
		tip.f_104205_ = side * Mth.m_14179_(flight, -0.15F, (Mth.m_14031_(wingBeat + 2F) + 0.5F) * 0.75F);
		return wing;
	}

	/**
	 * Returns a point on one wing (0 left, 1 right), relative to the body: depth 0 is
	 * the inner wing, 1 the wing tip and 2 the tip's outer edge. Returns null for other
	 * arguments or when the player is not in the Jean form.
	 */
	public static Vector3f mistPoint(Player player, int wing, int depth, float partialTick) {
		// Rejects out-of-range wing and depth values before touching the shared parts.
		if (wing < 0 || wing > 1 || depth < 0 || depth > 2
				|| !ChakraModeEvents.isJeanForm(ChakraModeEvents.mode(player)))
			return null;
		ModelPart part = poseWing(wing == 0, player.f_19797_ + partialTick, FlightViews.flyingAmount(player,
				partialTick));
		// A fresh stack without the body transform, so the point is relative to the body part.
		PoseStack stack = new PoseStack();
		wingAttachment(stack); // same offset and scale as the rendered wings
		// The tip is a child of the wing, so the wing's transform must be applied before stepping
		// into it.
		if (depth > 0) {
			part.m_104299_(stack);
			part = part.m_171324_(wing == 0 ? "left_wing_tip" : "right_wing_tip");
		}
		// Sample the largest cube of the part itself, ignoring its children.
		Vector3f[] point = new Vector3f[] { null };
		float[] largest = new float[] { -1F };
		boolean outward = depth == 2;
		part.m_171309_(stack, (pose, path, index, cube) -> {
			if (!path.isEmpty()) return;
			float dx = cube.f_104338_ - cube.f_104335_, dy = cube.f_104339_ - cube.f_104336_,
					dz = cube.f_104340_ - cube.f_104337_;
			// Half the surface area, used only to compare cubes. On a tie the first cube found is
			// kept.
			float area = dx * dy + dx * dz + dy * dz;
			if (area <= largest[0]) return;
			largest[0] = area;
			float x = (cube.f_104335_ + cube.f_104338_) * 0.5F;
			if (outward) {
				// Takes whichever x bound lies farther from 0, then moves 82% of the way from the
				// centre to that edge.
				float edge = Math.abs(cube.f_104335_) > Math.abs(cube.f_104338_) ? cube.f_104335_ : cube.f_104338_;
				x = Mth.m_14179_(0.82F, x, edge);
			}
			// Model units are 1/16 block. The y and z midpoints are sums halved, hence the
			// division by 32.
			point[0] = pose.m_252922_().transformPosition(new Vector3f(
					x / 16F,
					(cube.f_104336_ + cube.f_104339_) / 32F,
					(cube.f_104337_ + cube.f_104340_) / 32F));
		});
		// Null when the part has no cube of its own.
		return point[0];
	}
}
