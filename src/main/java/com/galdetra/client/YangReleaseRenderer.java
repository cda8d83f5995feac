/*
 * Builds geometry for every JutsuVisuals shape whose name starts with YANG_. render is the entry
 * point: it rejects other shapes and moves attached shapes onto their entity and turns them with
 * it. It draws YANG_HAIR itself and aims projectile shapes at their target. It then scales by the
 * effect size and calls mesh, which draws each shape at unit scale using JutsuEffectRenderer
 * primitives plus the medicalGlow and helix helpers. time drives pulses, orbits and spins, while
 * progress is only passed on to the bee model.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.JutsuVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Healing, extraction, and ranged Yang release geometry. */
public final class YangReleaseRenderer {
	private YangReleaseRenderer() {}

	public static boolean supports(JutsuVisuals.Shape shape) {
		// Matching by prefix claims any YANG_ constant, including ones mesh has no case for; those
		// reach the empty default branch and draw nothing.
		return shape.name().startsWith("YANG_");
	}

	static boolean render(PoseStack pose, VertexConsumer out, JutsuVisuals.Effect e,
		float age, float time, float partial) {
		if (!supports(e.shape())) return false;
		// These shapes follow the entity they are attached to.
		boolean attached = switch (e.shape()) {
			case YANG_HEAL, YANG_EXTRACTION, YANG_GOLD_ARMOR, YANG_BOW -> true;
			default -> false;
		};
		if (attached) {
			// The entity is looked up by the effect's refreshEntity id. If it is missing or fails
			// the check, true is still returned with nothing drawn.
			Entity entity = Minecraft.m_91087_().f_91073_.m_6815_(e.refreshEntity());
			if (entity == null || !entity.m_6084_()) return true;
			// The shift is the entity's mid-height point minus from, so the shape follows the
			// entity rather than staying where the effect began.
			Vec3 offset = entity.m_20318_(partial).m_82520_(0D, entity.m_20206_() * .5D, 0D)
				.m_82546_(e.from());
			pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
			pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
		}
		// Seven strands at x offsets of -0.105 to 0.105 run from from to to in 18 segments each,
		// sagging by 0.30·sin(πt), which is 0.30 at the midpoint. A helix is then drawn at the far
		// end. The early return skips size scaling and mesh, so mesh's own YANG_HAIR case is
		// reached only when mesh is called directly.
		if (e.shape() == JutsuVisuals.Shape.YANG_HAIR) {
			Vec3 delta = e.to().m_82546_(e.from());
			for (int strand = 0; strand < 7; strand++) {
				Vec3 last = new Vec3((strand - 3) * .035D, 0D, 0D);
				for (int i = 1; i <= 18; i++) {
					double t = i / 18D;
					Vec3 next = delta.m_82490_(t)
						.m_82520_((strand - 3) * .035D + Math.sin(t * 9D + strand) * .09D,
							-Math.sin(t * Math.PI) * .30D,
							Math.cos(t * 9D + strand) * .09D);
					JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), last, next,
						.018D, 0x24202D, 235);
					last = next;
				}
			}
			pose.m_85837_(delta.f_82479_, delta.f_82480_, delta.f_82481_);
			helix(pose, out, .45D, 1.3D, 0x24202D, 240, time * .03D);
			return true;
		}
		if (e.shape() == JutsuVisuals.Shape.YANG_BOMB_BEE
			|| e.shape() == JutsuVisuals.Shape.YANG_BULLET
			|| e.shape() == JutsuVisuals.Shape.YANG_DAGGER
			|| e.shape() == JutsuVisuals.Shape.YANG_STING) {
			// Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal length); d = (0,1,1)
			// gives yaw 0 and pitch -π/4. Every shape except the bee also spins about its forward
			// axis by time·0.65 radians.
			Vec3 d = e.to().m_82546_(e.from());
			// Turn the shape's +Z axis toward the target.
			pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(d.f_82479_, d.f_82481_)));
			pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan2(d.f_82480_, d.m_165924_())));
			if (e.shape() != JutsuVisuals.Shape.YANG_BOMB_BEE) {
				pose.m_252781_(Axis.f_252403_.m_252961_(time * .65F));
			}
		}
		float size = e.size();
		pose.m_85841_(size, size, size);
		// progress is the fraction of the effect's life used; age 10 of 40 ticks gives 0.25.
		mesh(pose, out, e.shape(), time, age / e.ticks());
		return true;
	}

	public static void mesh(PoseStack pose, VertexConsumer out, JutsuVisuals.Shape shape,
		float time, float progress) {
		Matrix4f m = pose.m_85850_().m_252922_();
		switch (shape) {
			case YANG_HEAL -> {
				// The three ellipsoids grow while their alpha falls from 76 to 22; pulse scales
				// all of them by 1 ± 0.035.
				double pulse = 1D + Math.sin(time * .095D) * .035D;
				// Three nested glows pulsing together.
				medicalGlow(pose, out, new Vec3(0D, .05D, .34D),
					new Vec3(.19D, .17D, .105D).m_82490_(pulse), 0xA4FFD0, 76);
				medicalGlow(pose, out, new Vec3(0D, .05D, .33D),
					new Vec3(.29D, .25D, .15D).m_82490_(pulse), 0x59ED9D, 48);
				medicalGlow(pose, out, new Vec3(0D, .05D, .32D),
					new Vec3(.39D, .32D, .19D).m_82490_(pulse), 0x47D989, 22);
				for (int i = 0; i < 4; i++) {
					// A few rising sparks.
					double rise = (time * .014D + i * .25D) % 1D;
					int opacity = (int) (72D * Math.sin(rise * Math.PI));
					Vec3 at = new Vec3(Math.sin(i * 2.2D) * .2D + Math.sin(time * .035D + i) * .025D,
						-.12D + rise * .39D,
						0.4D + Math.cos(i * 1.7D) * .055D);
					medicalGlow(pose, out, at, new Vec3(.027D, .046D, .023D),
						0xBEFFDB, opacity);
				}
			}
			case YANG_EXTRACTION -> {
				// Six small spheres, 60° apart, orbit the large one at radius 0.15, and a tube
				// joins z 0.2 to its center.
				JutsuEffectRenderer.sphere(out, m, new Vec3(0D, .1D, .65D), .34D, 0x90EBD7, 75);
				for (int i = 0; i < 6; i++) {
					double a = i * Math.PI / 3D + time * .1D;
					JutsuEffectRenderer.sphere(out, m, new Vec3(Math.cos(a) * .15D,
						.1D + Math.sin(a) * .15D, .65D), .055D, 0x8953AA, 210);
				}
				JutsuEffectRenderer.tube(out, m, new Vec3(0D, 0D, .2D), new Vec3(0D, .1D, .65D),
					.065D, 0x82FFD0, 115);
			}
			case YANG_GOLD_ARMOR -> {
				// Five rows of twelve 30° quads form an elliptical band of radii 0.39 by 0.29.
				// Each quad is 0.25 tall on a 0.27 step, leaving 0.02 gaps, and every third column
				// is lighter.
				for (int row = 0; row < 5; row++) for (int i = 0; i < 12; i++) {
					double a = i * Math.PI / 6D;
					double b = (i + 1) * Math.PI / 6D;
					double y = -.65D + row * .27D;
					JutsuEffectRenderer.quad(out, m,
						new Vec3(Math.cos(a) * .39D, y, Math.sin(a) * .29D),
						new Vec3(Math.cos(b) * .39D, y, Math.sin(b) * .29D),
						new Vec3(Math.cos(b) * .39D, y + .25D, Math.sin(b) * .29D),
						new Vec3(Math.cos(a) * .39D, y + .25D, Math.sin(a) * .29D),
						i % 3 == 0 ? 0xF9DF83 : 0xB78625, 220);
				}
				for (int side : new int[] {-1, 1}) {
					JutsuEffectRenderer.sphere(out, m, new Vec3(side * .47D, .43D, 0D), .2D,
						0xE7BB48, 230);
				}
			}
			case YANG_BOW -> {
				// Twenty tubes arc from y -0.95 to 0.95, bulging 0.5 in z at the middle (z 0.9 at
				// t = 0.5), with a thin straight string between the ends.
				Vec3 last = new Vec3(.5D, -.95D, .4D);
				for (int i = 1; i <= 20; i++) {
					double t = i / 20D;
					Vec3 next = new Vec3(.5D, -.95D + t * 1.9D,
						.4D + Math.sin(t * Math.PI) * .5D);
					JutsuEffectRenderer.tube(out, m, last, next, .055D, 0xE9BB44, 255);
					last = next;
				}
				JutsuEffectRenderer.tube(out, m, new Vec3(.5D, -.95D, .4D), new Vec3(.5D, .95D, .4D),
					.012D, 0xFFF3D0, 235);
			}
			case YANG_HAIR -> {
				// Seven wavy dark strands trailing forward.
				for (int strand = 0; strand < 7; strand++) {
					Vec3 previous = new Vec3((strand - 3) * .035D, 0D, 0D);
					for (int segment = 1; segment <= 18; segment++) {
						double t = segment / 18D;
						// Unlike render's version, these strands run 3 blocks along +Z and wave
						// with time.
						Vec3 next = new Vec3((strand - 3) * .035D
							+ Math.sin(t * 9D + strand + time * .04D) * .09D,
							-Math.sin(t * Math.PI) * .30D
								+ Math.cos(t * 7D + strand + time * .035D) * .035D,
							t * 3.0D);
						JutsuEffectRenderer.tube(out, m, previous, next, .018D, 0x24202D, 235);
						previous = next;
					}
				}
			}
			case YANG_BOMB_BEE -> {
				JutsuEffectRenderer.model(pose, out, JutsuVisuals.Shape.BEE, 0xF9C743, 230, time, progress);
				JutsuEffectRenderer.quad(out, m, new Vec3(-.12D, -.2D, -.1D), new Vec3(.12D, -.2D,
					-.1D), new Vec3(.12D, -.65D, -.1D), new Vec3(-.12D, -.65D, -.1D), 0xEFE0BD, 230);
				JutsuEffectRenderer.tube(out, m, new Vec3(0D, -.3D, -.11D), new Vec3(0D, -.53D,
					-.11D), .025D, 0xB32B29, 230);
			}
			case YANG_HONEY -> {
				for (int i = 0; i < 7; i++) {
					// One disk sits at the center and six lie at radius 0.55, turned 2.39996
					// radians apart; push and pop keep each translate and the flattening scale
					// from carrying over.
					double a = i * 2.39996D, r = i == 0 ? 0D : .55D;
					pose.m_85836_();
					pose.m_85837_(Math.cos(a) * r, 0D, Math.sin(a) * r);
					pose.m_85841_(1F, .045F, 1F);
					JutsuEffectRenderer.sphere(out, pose.m_85850_().m_252922_(), Vec3.f_82478_, .48D,
						0xD99117, 185);
					pose.m_85849_();
				}
				for (int i = 0; i < 4; i++) {
					double a = time * .03D + i * Math.PI / 2D;
					pose.m_85836_();
					// Four small bees orbit at radius 0.65, a quarter turn apart, bobbing ±0.03 in
					// height.
					pose.m_85837_(Math.cos(a) * .65D, .18D + Math.sin(a * 2D) * .03D, Math.sin(a) * .65D);
					pose.m_85841_(.065F, .065F, .065F);
					JutsuEffectRenderer.model(pose, out, JutsuVisuals.Shape.BEE, 0xE9B33E, 220, time, progress);
					pose.m_85849_();
				}
			}
			case YANG_BULLET -> {
				JutsuEffectRenderer.tube(out, m, new Vec3(0D, 0D, -.35D), new Vec3(0D, 0D, .22D), .09D, 0xE9DFC7, 255);
				JutsuEffectRenderer.sphere(out, m, new Vec3(0D, 0D, -.3D), .12D, 0xFFF7E3, 255);
				JutsuEffectRenderer.crystal(out, m, .1F, .48F, 0xF3EAD5, 255);
			}
			case YANG_DAGGER -> {
				JutsuEffectRenderer.tube(out, m, new Vec3(0D, 0D, -.5D), Vec3.f_82478_, .06D, 0x88601D, 255);
				JutsuEffectRenderer.crystal(out, m, .2F, .8F, 0xEBC34D, 255);
			}
			case YANG_STING -> JutsuEffectRenderer.crystal(out, m, .045F, .9F, 0x493529, 255);
			default -> {}
		}
	}

	/** Ellipsoid glow built from latitude/longitude quads, slightly brighter toward the top. */
	private static void medicalGlow(PoseStack pose, VertexConsumer out, Vec3 center,
		Vec3 size, int color, int alpha) {
		Matrix4f matrix = pose.m_85850_().m_252922_();
		// Six latitude rows from -π/2 to π/2 and twelve 30° longitude columns. Rows at or below
		// the middle get glow 0.86, while the top row (mid-latitude 5π/12, sin ≈ 0.966) reaches
		// about 0.995.
		for (int row = 0; row < 6; row++) for (int column = 0; column < 12; column++) {
			double a = row * Math.PI / 6D - Math.PI * .5D;
			double b = (row + 1) * Math.PI / 6D - Math.PI * .5D;
			double c = column * Math.PI / 6D;
			double d = (column + 1) * Math.PI / 6D;
			double glow = .86D + .14D * Math.max(0D, Math.sin((a + b) * .5D));
			int red = (int) (((color >> 16) & 255) * glow);
			int green = (int) (((color >> 8) & 255) * glow);
			int blue = (int) ((color & 255) * glow);
			JutsuEffectRenderer.quad(out, matrix,
				medicalPoint(center, size, a, c), medicalPoint(center, size, a, d),
				medicalPoint(center, size, b, d), medicalPoint(center, size, b, c),
				red << 16 | green << 8 | blue, alpha);
		}
	}

	private static Vec3 medicalPoint(Vec3 center, Vec3 size, double latitude, double longitude) {
		// A point on an ellipsoid around center with radii size.x, size.y and size.z.
		return center.m_82520_(Math.cos(latitude) * Math.cos(longitude) * size.f_82479_,
			Math.sin(latitude) * size.f_82480_, Math.cos(latitude) * Math.sin(longitude) * size.f_82481_);
	}

	private static void helix(PoseStack pose, VertexConsumer out, double r, double height,
		int color, int alpha, double phase) {
		// Sixty-four tube segments make three full turns (6π), spanning -height/2 to +height/2;
		// phase rotates the whole coil.
		for (int i = 0; i < 64; i++) {
			double a = i / 64D, b = (i + 1) / 64D;
			JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), new Vec3(Math.cos(a * Math.PI * 6D
				+ phase) * r, (a - .5D) * height, Math.sin(a * Math.PI * 6D + phase) * r),
				new Vec3(Math.cos(b * Math.PI * 6D + phase) * r, (b - .5D) * height,
					Math.sin(b * Math.PI * 6D + phase) * r), .018D, color, alpha);
		}
	}
}
