/*
 * Draws glowing beams from the eyes of a revived storm's three heads. preRender clears the
 * posedEyes bits at the start of each frame. During the bone pass, renderForBone stores each
 * visible head's eye pose in a matrix slot and sets that slot's bit. render then handles every eye
 * whose bit is set. It re-expresses the stored pose relative to the renderer's entity pose and
 * picks a direction, either toward the storm's focus point or a slow sway along the head's forward
 * axis. It then clips a ray against blocks and draws two nested translucent cones out to where the
 * ray stops.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.RashomonBarrier;
import com.galdetra.WitherStormHuskEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Living-storm eyes: beams ending at the first block they hit, or at their reach. */
final class WitherStormEyeBeams extends GeoRenderLayer<WitherStormHuskEntity> {
	/**
	 * SIDES + 1 entries, so index SIDES repeats index 0 (angle 2π) and band can read i + 1 without
	 * wrapping; for example, i = 3 gives angle π/2, so X is about 0 and Y is 1.
	 */
	private static final int SIDES = 12;
	private static final float[] X = new float[SIDES + 1];
	private static final float[] Y = new float[SIDES + 1];

	static {
		for (int i = 0; i <= SIDES; i++) {
			X[i] = (float) Math.cos(i * (Math.PI * 2.0 / SIDES));
			Y[i] = (float) Math.sin(i * (Math.PI * 2.0 / SIDES));
		}
	}
	private final WitherStormHuskRenderer stormRenderer;
	/**
	 * One reusable matrix per head slot (0 center, 1 left, 2 right), overwritten in place each
	 * frame rather than reallocated.
	 */
	private final Matrix4f[] eyes = new Matrix4f[] {new Matrix4f(), new Matrix4f(), new Matrix4f()};
	/**
	 * Bit i is set once eyes[i] holds a pose from the current frame's bone pass.
	 */
	private int posedEyes;

	WitherStormEyeBeams(WitherStormHuskRenderer renderer) {
		super(renderer);
		stormRenderer = renderer;
	}

	@Override public void preRender(PoseStack pose, WitherStormHuskEntity storm,
		BakedGeoModel model, RenderType type, MultiBufferSource buffers,
		VertexConsumer body, float partial, int light, int overlay) {
		// Clearing the bits keeps a head that was hidden or skipped this frame from shooting a
		// beam from last frame's pose.
		posedEyes = 0;
	}

	@Override public void renderForBone(PoseStack pose, WitherStormHuskEntity storm,
		GeoBone bone, RenderType type, MultiBufferSource buffers,
		VertexConsumer body, float partial, int light, int overlay) {
		// Only a revived storm's visible head bones get eye poses; the bone name selects the slot
		// and that head's height and depth offsets.
		if (!storm.isRevived() || bone.isHidden()) return;
		switch (bone.getName()) {
			case "head_center" -> eye(0, bone, pose, 7.236F, 9.639F);
			case "head_left" -> eye(1, bone, pose, 5.762F, 7.6755F);
			case "head_right" -> eye(2, bone, pose, 6.03F, 8.0325F);
		}
	}

	/**
	 * Copies the pose matrix current at this bone, then moves it to the eye. The offsets are in
	 * model pixels, divided by 16 into blocks. Example: a pivot of (0,0,0) for the center head
	 * moves it by (0, 7.236/16 ≈ 0.452, -(9.639+0.05)/16 ≈ -0.606); the extra 0.05 pushes the eye
	 * slightly further along -Z.
	 */
	private void eye(int index, GeoBone head, PoseStack pose, float height, float depth) {
		eyes[index].set(pose.m_85850_().m_252922_()).translate(
			head.getPivotX() / 16F,
			(head.getPivotY() + height) / 16F,
			(head.getPivotZ() - depth - 0.05F) / 16F);
		posedEyes |= 1 << index;
	}

	@Override public void render(PoseStack pose, WitherStormHuskEntity storm,
		BakedGeoModel model, RenderType type, MultiBufferSource buffers,
		VertexConsumer body, float partial, int light, int overlay) {
		if (posedEyes == 0 || !storm.isRevived() || storm.isIncapacitated()
			|| !storm.m_6084_() || storm.m_20177_(Minecraft.m_91087_().f_91074_)) return;
		Matrix4f entityPose = stormRenderer.entityPose();
		// Multiplying this inverse by an eye matrix cancels the entity pose, leaving the eye's
		// transform relative to the entity; its translation column is the eye's position in that
		// space.
		Matrix4f inverse = new Matrix4f(entityPose).invert();
		Vec3 origin = storm.m_20318_(partial).m_82549_(stormRenderer.m_7860_(storm, partial));
		VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
		float age = storm.f_19797_ + partial;

		for (int i = 0; i < eyes.length; i++) {
			if ((posedEyes & (1 << i)) == 0) continue;
			// JOML mul with a destination writes into the new matrix, so inverse stays intact for
			// the next eye.
			Matrix4f head = inverse.mul(eyes[i], new Matrix4f());
			Vec3 start = new Vec3(head.m30(), head.m31(), head.m32());
			Vec3 eyeWorld = origin.m_82549_(start);
			boolean focused = storm.shouldFocusStormEyes();
			// The 2-radian offset per index keeps the three eyes from swaying in step.
			double phase = age * 0.041 + i * 2.0;
			// Unfocused, the local forward -Z is tilted down by 0.27 ± 0.07 and swayed sideways by
			// up to 0.095, then turned by the head's rotation only, since transformDirection
			// ignores translation.
			Vec3 direction = focused
				? storm.getStormEyeFocus().m_82546_(eyeWorld).m_82541_()
				: new Vec3(head.transformDirection((float) Math.sin(phase) * .095F,
					-.27F + (float) Math.cos(phase * .62) * .07F, -1F, new Vector3f())).m_82541_();
			// A focus point that sits on the eye leaves a direction with no length, so that eye
			// draws nothing.
			if (direction.m_82556_() < .000001) continue;
			// Reach in blocks: 44 when focused, otherwise 19 for the center head and 17 for the
			// side heads.
			float reach = focused ? 44F : i == 0 ? 19 : 17;
			BlockHitResult hit = RashomonBarrier.clip(storm.m_9236_(), new ClipContext(eyeWorld,
				eyeWorld.m_82549_(direction.m_82490_(reach)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, storm));
			// The beam stops at the clip result's location; an eye whose beam would be shorter
			// than 0.03 is skipped.
			float length = (float) eyeWorld.m_82554_(hit.m_82450_());
			if (length < .03F) continue;
			// Built from a copy of the entity pose, placed at the eye and rotated so the cone's +Z
			// axis lies along the beam direction.
			Matrix4f axis = new Matrix4f(entityPose)
				.translate((float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_)
				.rotate(new Quaternionf().rotationTo(0F, 0F, 1F,
					(float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_));
			float spread = focused ? .1F : .11F;
			// Width grows with length and is capped: unfocused at length 10 gives 0.16 + 1.1 =
			// 1.26, while length 17 gives 2.03, which is capped to 1.8.
			float width = Math.min(1.8F, .16F + spread * length);
			// Slight pulse in the beam's brightness.
			float pulse = (float) Math.sin(phase * 1.7) * .055F;
			// Focused beams are 30% stronger, and the pulse moves intensity by up to ±0.055; the
			// outer cone's alpha is 65 times intensity and the inner cone's is 83 times.
			float intensity = (focused ? 1.3F : 1F) + pulse;
			// When a block stopped the ray, the far end keeps 40% of the alpha; otherwise it fades
			// to zero.
			boolean blocked = hit.m_6662_() == HitResult.Type.BLOCK;
			cone(out, axis, length, width, .16F, 0xB44BFF,
				65F * intensity, blocked);
			cone(out, axis, length, width * .48F, .1F, 0xECA5FF,
				83F * intensity, blocked);
		}
	}

	/**
	 * Two bands per cone. The first runs from radius lens at the eye to 65% of the length, at a
	 * radius 65% of the way from lens to width, dropping alpha to 63%. Example: length 10, width
	 * 1.26 and lens 0.16 give middleZ 6.5 and middleWidth 0.875. The second band widens to width
	 * at the end.
	 */
	private static void cone(VertexConsumer out, Matrix4f axis, float length,
		float width, float lens, int color, float alpha, boolean blocked) {
		float middleZ = length * .65F;
		float middleWidth = lens + (width - lens) * .65F;
		band(out, axis, 0F, lens, (int) alpha, middleZ, middleWidth, (int) (alpha * .63F), color);
		band(out, axis, middleZ, middleWidth, (int) (alpha * .63F), length, width,
			blocked ? (int) (alpha * .4F) : 0, color);
	}

	private static void band(VertexConsumer out, Matrix4f matrix,
		float z0, float r0, int a0, float z1, float r1, int a1, int color) {
		// SIDES quads around the axis, each joining ring z0 at radius r0 to ring z1 at radius r1.
		for (int i = 0; i < SIDES; i++) {
			vertex(out, matrix, i, r0, z0, color, a0);
			vertex(out, matrix, i + 1, r0, z0, color, a0);
			vertex(out, matrix, i + 1, r1, z1, color, a1);
			vertex(out, matrix, i, r1, z1, color, a1);
		}
	}

	private static void vertex(VertexConsumer out, Matrix4f matrix, int index,
		float radius, float z, int color, int alpha) {
		// The ring point is transformed by the matrix, and the 0xRRGGBB color is split into bytes
		// by shifts.
		out.m_252986_(matrix, radius * X[index], radius * Y[index], z)
			.m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha).m_5752_();
	}
}
