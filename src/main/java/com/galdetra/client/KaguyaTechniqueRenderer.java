/*
 * Builds procedural vertex geometry for the Kaguya effect shapes. render checks supports, saves
 * the pose, clamps age into a 0–1 progress, picks a facing from the effect's from/to points, then
 * hands off to one builder per shape. Builders emit quads and tubes through JutsuEffectRenderer
 * using one matrix taken after orient and scale, so the oriented ones are modelled facing local +Z
 * at unit size. The helpers point, ellipsoid, flake, tint, bezier and fraction are pure functions,
 * and the only shared state is the PoseStack, which render restores in a finally block.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.JutsuVisuals;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Custom geometry for the Kaguya technique effects.
 */
public final class KaguyaTechniqueRenderer {
	private KaguyaTechniqueRenderer() { }

	/**
	 * True for exactly the nine Kaguya shapes handled in render; every other shape makes render
	 * return false without drawing.
	 */
	public static boolean supports(JutsuVisuals.Shape shape) {
		return switch (shape) {
			case KAGUYA_VACUUM_FIST, KAGUYA_HAIR_NEEDLE, KAGUYA_GRAVITY, KAGUYA_TRUTH_SPHERE,
					KAGUYA_ASH_BONE, KAGUYA_ASH_DECAY, KAGUYA_VACUUM_IMPACT, KAGUYA_PALM_CHARGE,
					KAGUYA_HAIR_FAN -> true;
			default -> false;
		};
	}

	/**
	 * Returning false leaves the pose untouched, so a caller can try another renderer for that
	 * effect.
	 */
	public static boolean render(PoseStack pose, VertexConsumer out, JutsuVisuals.Effect effect, float age, float gameTime) {
		if (!supports(effect.shape())) return false;
		// Pushes a pose so the orient and scale calls below stay local; the finally block pops it
		// even if a builder throws.
		pose.m_85836_();
		try {
			// Age over duration, clamped to [0,1]; the floor of 1 on ticks avoids dividing by
			// zero. Example: age 15 of 30 ticks gives 0.5, and age 40 gives 1.
			float progress = Math.min(1f, Math.max(0f, age / Math.max(1, effect.ticks())));
			Vec3 direction = effect.to().m_82546_(effect.from());
			// When from and to coincide (squared length below 1e-10), the effect's stored
			// direction is used instead.
			if (direction.m_82556_() < 1.0e-10) direction = effect.direction();
			switch (effect.shape()) {
				case KAGUYA_VACUUM_FIST -> {
					orient(pose, direction);
					pose.m_85841_(effect.size(), effect.size(), effect.size());
					// Odd refreshEntity values mirror the fist along X.
					if ((effect.refreshEntity() & 1) == 1) pose.m_85841_(-1f, 1f, 1f);
					fist(pose, out, effect.color(), gameTime);
				}
				case KAGUYA_HAIR_NEEDLE, KAGUYA_ASH_BONE -> {
					orient(pose, direction);
					pose.m_85841_(effect.size(), effect.size(), effect.size());
					if (effect.shape() == JutsuVisuals.Shape.KAGUYA_ASH_BONE) ashBone(pose.m_85850_().m_252922_(), out, effect.color());
					else needle(pose.m_85850_().m_252922_(), out, effect.color());
				}
				// Gravity and the truth sphere are neither oriented nor pose-scaled; they take
				// size as a parameter and keep world-aligned axes.
				case KAGUYA_GRAVITY -> gravity(pose.m_85850_().m_252922_(), out, effect.size(), gameTime);
				case KAGUYA_TRUTH_SPHERE -> truthSphere(pose, out, effect.size(), gameTime);
				case KAGUYA_ASH_DECAY -> { pose.m_85841_(effect.size(), effect.size(), effect.size()); decay(pose.m_85850_().m_252922_(), out, progress); }
				case KAGUYA_VACUUM_IMPACT -> { orient(pose, direction); pose.m_85841_(effect.size(), effect.size(), effect.size()); impact(pose.m_85850_().m_252922_(), out, effect.color(), progress); }
				case KAGUYA_PALM_CHARGE, KAGUYA_HAIR_FAN -> {
					orient(pose, direction);
					pose.m_85841_(effect.size(), effect.size(), effect.size());
					if (effect.shape() == JutsuVisuals.Shape.KAGUYA_PALM_CHARGE) palmCharge(pose.m_85850_().m_252922_(), out, effect.color(), gameTime);
					else hairFan(pose.m_85850_().m_252922_(), out, gameTime);
				}
				default -> { }
			}
		} finally { pose.m_85849_(); }
		return true;
	}

	/**
	 * Yaw about Y by atan2(x, z), then pitch about X by -atan2(y, horizontal length), turns local
	 * +Z toward direction: (0,0,1) needs no rotation, and (1,0,0) gives yaw π/2. A near-zero
	 * vector leaves the pose unchanged.
	 */
	private static void orient(PoseStack pose, Vec3 direction) {
		if (direction.m_82556_() < 1.0e-10) return;
		pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(direction.f_82479_, direction.f_82481_)));
		pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan2(direction.f_82480_, direction.m_165924_())));
	}

	/**
	 * Arm runs from z=-.87 back to the wrist at -.12, the palm and fingers point toward +Z, and
	 * four time-rotating streaks trail behind; three tints of base give highlight, mid and shadow.
	 */
	private static void fist(PoseStack pose, VertexConsumer out, int base, float time) {
		Matrix4f m = pose.m_85850_().m_252922_();
		int hi = tint(base, 1.0), mid = tint(base, .73), lo = tint(base, .53);
		taperedArm(out, m, mid, hi);
		ellipsoid(out, m, new Vec3(0, -.015, .03), .295, .225, .31, hi, 240, 4, 8);
		for (int i = 0; i < 4; i++) {
			// Fingers sit symmetric about x=0: i=0..3 gives -.237, -.079, .079, .237, and the
			// middle two are pushed .025 forward.
			double x = (i - 1.5) * .158;
			double bend = i == 1 || i == 2 ? .025 : 0;
			ellipsoid(out, m, new Vec3(x, .09, .32 + bend), .078, .125, .19, tint(base, i % 2 == 0 ? .91 : .97), 245, 3, 6);
			ellipsoid(out, m, new Vec3(x, .16, .475 + bend), .079, .077, .09, hi, 250, 2, 6);
			JutsuEffectRenderer.tube(out, m, new Vec3(x - .05, -.005, .445 + bend), new Vec3(x + .05, -.005, .445 + bend), .006, lo, 135);
			JutsuEffectRenderer.tube(out, m, new Vec3(x - .04, .17, .537 + bend), new Vec3(x + .04, .17, .537 + bend), .004, tint(base, .83), 180);
		}
		ellipsoid(out, m, new Vec3(-.265, -.08, .14), .1, .125, .17, mid, 248, 3, 6);
		ellipsoid(out, m, new Vec3(-.22, -.115, .285), .115, .075, .09, hi, 250, 2, 6);
		JutsuEffectRenderer.tube(out, m, new Vec3(-.30, -.09, .31), new Vec3(-.18, -.15, .34), .006, lo, 175);
		for (int i = 0; i < 4; i++) {
			// Streak angles advance .045 rad per time unit and radius wobbles ±.018 around .21;
			// tails use .72 of that radius and are turned .12 rad, so each streak leans.
			double a = i * Math.PI / 2 + time * .045;
			double twist = .21 + .018 * Math.sin(time * .35 + i);
			Vec3 tip = new Vec3(Math.cos(a) * twist, Math.sin(a) * twist, -.45);
			Vec3 tail = new Vec3(Math.cos(a + .12) * twist * .72, Math.sin(a + .12) * twist * .72, -.99);
			JutsuEffectRenderer.tube(out, m, tail, tip, .009, hi, 85);
		}
	}

	/**
	 * Eight-sided frustum from an elliptical base (.13 by .11 at z=-.87) to a wider wrist (.225 by
	 * .18); faces with i<4 span angles 0..π, the upper half, and get hi. The second quad repeats
	 * b0 to cap the base with triangles around the centre.
	 */
	private static void taperedArm(VertexConsumer out, Matrix4f m, int lo, int hi) {
		for (int i = 0; i < 8; i++) {
			double a0 = i * Math.PI / 4, a1 = (i + 1) * Math.PI / 4;
			Vec3 b0 = new Vec3(Math.cos(a0) * .13, Math.sin(a0) * .11, -.87);
			Vec3 b1 = new Vec3(Math.cos(a1) * .13, Math.sin(a1) * .11, -.87);
			Vec3 w0 = new Vec3(Math.cos(a0) * .225, Math.sin(a0) * .18, -.12);
			Vec3 w1 = new Vec3(Math.cos(a1) * .225, Math.sin(a1) * .18, -.12);
			JutsuEffectRenderer.quad(out, m, b0, b1, w1, w0, i < 4 ? hi : lo, 205);
			JutsuEffectRenderer.quad(out, m, Vec3.f_82478_.m_82520_(0, 0, -.87), b1, b0, b0, lo, 185);
		}
	}

	/**
	 * Six-sided bipyramid: a hexagon of radius .035 at z=-.44 joined to a tip at z=.70 and a root
	 * at z=-.70, each face a quad with a repeated vertex; alternate faces use full and .76 tint.
	 */
	private static void needle(Matrix4f m, VertexConsumer out, int base) {
		for (int i = 0; i < 6; i++) {
			double a0 = i * Math.PI / 3, a1 = (i + 1) * Math.PI / 3;
			Vec3 s0 = new Vec3(Math.cos(a0) * .035, Math.sin(a0) * .035, -.44);
			Vec3 s1 = new Vec3(Math.cos(a1) * .035, Math.sin(a1) * .035, -.44);
			Vec3 tip = new Vec3(0, 0, .70), root = new Vec3(0, 0, -.70);
			int c = tint(base, i % 2 == 0 ? 1.0 : .76);
			JutsuEffectRenderer.quad(out, m, s0, s1, tip, tip, c, 245);
			JutsuEffectRenderer.quad(out, m, s1, s0, root, root, c, 220);
		}
	}

	private static void ashBone(Matrix4f m, VertexConsumer out, int base) {
		// Bone profile as z stations with matching radii; zero radius at both ends closes the
		// caps, and each of the 7 rows is a ring of 10 quads.
		double[] z = {-1.0, -.83, -.55, -.15, .34, .68, .94, 1.10};
		double[] radius = {0, .052, .073, .084, .078, .059, .031, 0};
		for (int row = 0; row < z.length - 1; row++) for (int col = 0; col < 10; col++) {
			double a0 = col * Math.PI / 5, a1 = (col + 1) * Math.PI / 5;
			// Shading peaks where the column angle is near .8 rad (factor .97) and falls to .77 on
			// the opposite side.
			int c = tint(base, .77 + .20 * (.5 + .5 * Math.cos(a0 - .8)));
			JutsuEffectRenderer.quad(out, m, bonePoint(z[row], radius[row], a0), bonePoint(z[row], radius[row], a1),
					bonePoint(z[row + 1], radius[row + 1], a1), bonePoint(z[row + 1], radius[row + 1], a0), c, 255);
		}
		// Five grooves, each three tubes starting at z=-.67, -.30 and .07 and spanning .27, at
		// radius .079.
		for (int column = 0; column < 5; column++) for (int segment = 0; segment < 3; segment++) {
			double a = column * Math.PI * 2 / 5;
			double z0 = -.67 + segment * .37, z1 = z0 + .27;
			Vec3 from = bonePoint(z0, .079, a + .05 * Math.sin(segment * 2));
			Vec3 to = bonePoint(z1, .079, a + .07 * Math.cos(segment * 2));
			JutsuEffectRenderer.tube(out, m, from, to, .0024, tint(base, .56), 235);
		}
		for (int i = 0; i < 12; i++) {
			double a = i * 2.399963229728653;
			// z cycles through six stations from -.63 to .42 in steps of .21, so spikes i and i+6
			// share a height but not an angle.
			double z0 = -.63 + (i % 6) * .21;
			Vec3 at = bonePoint(z0, .082, a);
			Vec3 span = new Vec3(-Math.sin(a), Math.cos(a), 0).m_82490_(.007);
			JutsuEffectRenderer.quad(out, m, at.m_82546_(span), at.m_82549_(span), at.m_82520_(0, 0, .026), at.m_82520_(0, 0, .026), tint(base, .67), 255);
		}
	}

	/**
	 * Circle point at height z, with x nudged by .006·sin(3z) so the bone bends slightly along its
	 * length.
	 */
	private static Vec3 bonePoint(double z, double radius, double angle) {
		return new Vec3(Math.cos(angle) * radius + .006 * Math.sin(z * 3.0), Math.sin(angle) * radius, z);
	}

	/**
	 * Thirteen strands with h from -1 to 1, each a quadratic Bézier sampled in 5 tube segments
	 * that thin from .012 to .004; the centre strand (h=0) rises highest, sway shifts the later
	 * points' z over time, and colours alternate per segment.
	 */
	private static void hairFan(Matrix4f m, VertexConsumer out, float time) {
		for (int i = 0; i < 13; i++) {
			double h = (i - 6) / 6.0;
			double sway = Math.sin(time * .12 + i * .6) * .025;
			Vec3 p0 = new Vec3(h * .19, .08 + (1 - h * h) * .10, -.10);
			Vec3 p1 = new Vec3(h * .53, .25 + (1 - Math.abs(h)) * .29, -.48 + sway);
			Vec3 p2 = new Vec3(h * .70, -.25 + (1 - Math.abs(h)) * .66, -1.12 + sway);
			Vec3 previous = p0;
			for (int step = 1; step <= 5; step++) {
				double t = step / 5.0;
				Vec3 current = bezier(p0, p1, p2, t);
				JutsuEffectRenderer.tube(out, m, previous, current, .014 - t * .010, step % 2 == 0 ? 0xe9e5d8 : 0xfffdf0, 235);
				previous = current;
			}
		}
	}

	/**
	 * Small core ellipsoid plus eight spiral streaks; each streak's phase cycles 0..1 through
	 * fraction, and its four segments thin from .0043 to .0022 while alpha rises from 85 to 175
	 * toward the centre.
	 */
	private static void palmCharge(Matrix4f m, VertexConsumer out, int base, float time) {
		ellipsoid(out, m, new Vec3(0, 0, .015), .068, .068, .065, base, 145, 3, 6);
		for (int i = 0; i < 8; i++) {
			double a = i * Math.PI / 4, phase = fraction(time * .065 + i * .123);
			Vec3 previous = chargePoint(a, phase, 0);
			for (int step = 1; step <= 4; step++) {
				Vec3 current = chargePoint(a, phase, step / 4.0);
				JutsuEffectRenderer.tube(out, m, previous, current, .005 - step * .0007, base, 55 + step * 30);
				previous = current;
			}
		}
	}

	/**
	 * t=0 is the outer end (radius .29 - .08·phase, z=-.065), t=1 the inner end (radius .035,
	 * z=.045), twisting .42 rad between.
	 */
	private static Vec3 chargePoint(double angle, double phase, double t) {
		double radius = (.29 - phase * .08) * (1 - t) + .035 * t;
		double a = angle + t * .42;
		return new Vec3(Math.cos(a) * radius, Math.sin(a) * radius, -.065 + t * .11);
	}

	/**
	 * Eighteen flakes on a sphere growing from radius .10 to .54 and sinking .05 as progress goes
	 * 0 to 1, with alpha falling from 240 to 0; y steps evenly from -.944 (i=0) to .944 (i=17).
	 * Inner tubes are drawn only while progress is below .55.
	 */
	private static void decay(Matrix4f m, VertexConsumer out, float progress) {
		int alpha = (int) (240f * (1f - progress));
		for (int i = 0; i < 18; i++) {
			double a = i * 2.399963229728653;
			double y = ((i + .5) / 9.0) - 1.0;
			double horizontal = Math.sqrt(Math.max(0, 1 - y * y));
			double radius = .10 + progress * .44;
			Vec3 at = new Vec3(Math.cos(a) * horizontal, y, Math.sin(a) * horizontal).m_82490_(radius)
					.m_82520_(0, -.05 * progress, 0);
			double size = .025 + .009 * (i % 3);
			int color = i % 3 == 0 ? 0xbbb7aa : i % 3 == 1 ? 0x817f7a : 0x555451;
			flake(out, m, at, size, a + progress * 2.5, color, alpha);
			if (progress < .55) JutsuEffectRenderer.tube(out, m, at.m_82490_(.45), at, .003 * (1f - progress), 0x9f9d94, alpha / 2);
		}
	}

	/**
	 * Twelve spikes whose tips expand from radius .18 to 1.20 as alpha drops from 215 to 0; starts
	 * sit at .45, .52 or .59 of radius by i%3, half-width shrinks from .039 to .009, and even
	 * spikes add a branch tube.
	 */
	private static void impact(Matrix4f m, VertexConsumer out, int base, float progress) {
		int alpha = (int) (215f * (1 - progress));
		double radius = .18 + progress * 1.02;
		for (int i = 0; i < 12; i++) {
			double a = i * Math.PI / 6;
			double inner = radius * (.45 + .07 * (i % 3));
			Vec3 start = new Vec3(Math.cos(a) * inner, Math.sin(a) * inner, -.08 * progress);
			Vec3 tip = new Vec3(Math.cos(a) * radius, Math.sin(a) * radius, .10);
			Vec3 normal = new Vec3(-Math.sin(a), Math.cos(a), 0).m_82490_(.03 * (1 - progress) + .009);
			JutsuEffectRenderer.quad(out, m, start.m_82546_(normal), start.m_82549_(normal), tip, tip, base, alpha);
			if (i % 2 == 0) {
				Vec3 branch = new Vec3(Math.cos(a + .28) * radius * .87, Math.sin(a + .28) * radius * .87, .02);
				JutsuEffectRenderer.tube(out, m, tip.m_82490_(.87), branch, .009 * (1f - progress) + .002, base, alpha / 2);
			}
		}
	}

	/**
	 * 26 streaks over a disc of radius at least .10; sqrt spacing covers it evenly by area. Each
	 * streak falls from y=2.35 to -.85 as its phase cycles, and a flake between y=-.71 and -.86
	 * brightens to alpha 85 as its own fall value nears 1.
	 */
	private static void gravity(Matrix4f m, VertexConsumer out, float size, float time) {
		double range = Math.max(.10, size);
		for (int i = 0; i < 26; i++) {
			double angle = i * 2.399963229728653;
			double horizontal = Math.sqrt((i + .5) / 26.0) * range * .94;
			double phase = fraction(time * .045 + i * .173);
			double y = 2.35 - phase * 3.20;
			double x = Math.cos(angle) * horizontal;
			double z = Math.sin(angle) * horizontal;
			Vec3 from = new Vec3(x, y, z), mid = from.m_82520_(0, -.19, 0), to = from.m_82520_(0, -.33, 0);
			JutsuEffectRenderer.tube(out, m, from, mid, .005, 0x9a99a0, 35);
			JutsuEffectRenderer.tube(out, m, mid, to, .011, 0xc5c3c8, 95);
			double fall = fraction(time * .075 + i * .273);
			Vec3 at = new Vec3(x, -.86 + (1 - fall) * .15, z);
			flake(out, m, at, .022 + .009 * (i % 3), angle, 0x77767c, (int) (85 * fall));
		}
	}

	/**
	 * Near-black sphere of 16 by 32 quads, brightest on the upper half around longitude -.8 rad.
	 * Seven short seams drift slowly in longitude at radius 1.002r, just outside the surface so it
	 * does not hide them.
	 */
	private static void truthSphere(PoseStack pose, VertexConsumer out, float size, float time) {
		double r = Math.max(.01, size);
		Matrix4f m = pose.m_85850_().m_252922_();
		int lat = 16, lon = 32;
		for (int a = 0; a < lat; a++) for (int b = 0; b < lon; b++) {
			double t0 = a * Math.PI / lat - Math.PI / 2, t1 = (a + 1) * Math.PI / lat - Math.PI / 2;
			double p0 = b * Math.PI * 2 / lon, p1 = (b + 1) * Math.PI * 2 / lon;
			double shade = Math.max(0, Math.sin((t0 + t1) / 2)) * Math.max(0, Math.cos((p0 + p1) / 2 + .8));
			int gray = 5 + (int) (shade * 7);
			// Addition binds tighter than |, so blue is gray+2: gray 5 gives 0x050507.
			int color = (gray << 16) | (gray << 8) | gray + 2;
			JutsuEffectRenderer.quad(out, m, point(Vec3.f_82478_, r, r, r, t0, p0), point(Vec3.f_82478_, r, r, r, t1, p0),
					point(Vec3.f_82478_, r, r, r, t1, p1), point(Vec3.f_82478_, r, r, r, t0, p1), color, 255);
		}
		for (int seam = 0; seam < 7; seam++) {
			double longitude = seam * 2.399963229728653 + time * .0015;
			double start = -.6 + (seam % 3) * .36;
			for (int step = 0; step < 4; step++) {
				double t0 = start + step * .075;
				double t1 = t0 + .055;
				Vec3 from = point(Vec3.f_82478_, r * 1.002, r * 1.002, r * 1.002, t0, longitude + .08 * Math.sin(t0 * 3));
				Vec3 to = point(Vec3.f_82478_, r * 1.002, r * 1.002, r * 1.002, t1, longitude + .08 * Math.sin(t1 * 3));
				JutsuEffectRenderer.tube(out, m, from, to, Math.max(.001, r * .0008), 0x414145, 32);
			}
		}
	}

	/**
	 * Four triangles forming a small tetrahedron: base edge a–b of half-length size along angle,
	 * apex c 1.45·size above, and a belly point below and to the side; each face gets its own
	 * tint.
	 */
	private static void flake(VertexConsumer out, Matrix4f m, Vec3 at, double size, double angle, int color, int alpha) {
		Vec3 span = new Vec3(Math.cos(angle), 0, Math.sin(angle)).m_82490_(size);
		Vec3 a = at.m_82546_(span), b = at.m_82549_(span), c = at.m_82520_(0, size * 1.45, 0);
		Vec3 belly = at.m_82520_(-Math.sin(angle) * size * .35, -size * .65, Math.cos(angle) * size * .35);
		JutsuEffectRenderer.quad(out, m, a, b, c, c, color, alpha);
		JutsuEffectRenderer.quad(out, m, b, a, belly, belly, tint(color, .73), alpha);
		JutsuEffectRenderer.quad(out, m, c, b, belly, belly, tint(color, .90), alpha);
		JutsuEffectRenderer.quad(out, m, a, c, belly, belly, tint(color, .62), alpha);
	}

	/**
	 * lat runs from -π/2 to π/2 and lon from 0 to 2π, so lat 4 with lon 8 gives 32 quads.
	 */
	private static void ellipsoid(VertexConsumer out, Matrix4f m, Vec3 c, double rx, double ry, double rz, int color, int alpha, int lat, int lon) {
		for (int a = 0; a < lat; a++) for (int b = 0; b < lon; b++) {
			double a0 = a * Math.PI / lat - Math.PI / 2, a1 = (a + 1) * Math.PI / lat - Math.PI / 2;
			double b0 = b * Math.PI * 2 / lon, b1 = (b + 1) * Math.PI * 2 / lon;
			JutsuEffectRenderer.quad(out, m, point(c, rx, ry, rz, a0, b0), point(c, rx, ry, rz, a1, b0),
					point(c, rx, ry, rz, a1, b1), point(c, rx, ry, rz, a0, b1), color, alpha);
		}
	}

	private static Vec3 point(Vec3 c, double rx, double ry, double rz, double lat, double lon) {
		return c.m_82520_(Math.cos(lat) * Math.cos(lon) * rx, Math.sin(lat) * ry, Math.cos(lat) * Math.sin(lon) * rz);
	}

	/**
	 * Scales each RGB channel and truncates, dropping bits above 24; every factor used here is at
	 * most 1, so channels never spill. Example: 0xC08040 at .5 gives 0x604020.
	 */
	private static int tint(int color, double factor) {
		return ((int) (((color >> 16) & 255) * factor) << 16)
				| ((int) (((color >> 8) & 255) * factor) << 8)
				| (int) ((color & 255) * factor);
	}

	/**
	 * Quadratic Bézier: t=0 gives a, t=1 gives c, and t=.5 gives a/4 + b/2 + c/4.
	 */
	private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, double t) {
		return a.m_82490_((1 - t) * (1 - t)).m_82549_(b.m_82490_(2 * t * (1 - t))).m_82549_(c.m_82490_(t * t));
	}

	/**
	 * Fractional part in [0,1), also for negative input: -0.25 gives 0.75.
	 */
	private static double fraction(double value) { return value - Math.floor(value); }
}
