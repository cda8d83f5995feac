/*
 * Builds procedural tube, sphere and quad geometry for Sharingan and Mangekyo jutsu effects,
 * passing each piece to the shared JutsuEffectRenderer helpers on one vertex consumer. render
 * first checks supports, then works out a clamped progress, an alpha that holds steady while the
 * effect has a refresh entity and fades otherwise, a default violet and the start-to-end delta. It
 * then dispatches on the shape to one geometry method. Each pose push inside render has a matching
 * pop, and the outer pop sits in a finally block, so an exception in a builder still leaves the
 * caller's pose stack balanced.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.JutsuVisuals;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Procedural Mangekyo and Sharingan effect geometry. */
public final class MangekyoEffectRenderer {
	private MangekyoEffectRenderer() {
	}

	/**
	 * Accepts origami, any shape whose enum name begins with MANGEKYO_, and the three named
	 * Yachihoko and Sharingan shapes. An accepted MANGEKYO_ shape with no case in render's switch
	 * falls into the empty default branch: it draws nothing, yet render still returns true.
	 */
	public static boolean supports(JutsuVisuals.Shape shape) {
		return shape == JutsuVisuals.Shape.ORIGAMI_REPLACEMENT
				|| shape.name().startsWith("MANGEKYO_")
				|| shape == JutsuVisuals.Shape.YACHIHOKO_MARK
				|| shape == JutsuVisuals.Shape.SHARINGAN_STAKES
				|| shape == JutsuVisuals.Shape.SHARINGAN_ILLUSION_LOOP;
	}

	/**
	 * Only the mark, mind and Yachihoko mark shapes count, and these are exactly the shapes that
	 * render draws as the rotating eye.
	 */
	public static boolean attached(JutsuVisuals.Shape shape) {
		return shape == JutsuVisuals.Shape.MANGEKYO_MARK || shape == JutsuVisuals.Shape.MANGEKYO_MIND
				|| shape == JutsuVisuals.Shape.YACHIHOKO_MARK;
	}

	public static boolean render(PoseStack pose, VertexConsumer consumer, JutsuVisuals.Effect effect, float localTicks,
			float animationTick) {
		if (!supports(effect.shape())) return false;
		// Outer push that isolates all effect transforms; it is popped in the finally block below.
		pose.m_85836_();
		try {
			// Fraction of the effect's lifetime that has passed, clamped to 0..1. The max with 1
			// avoids division by zero when ticks is 0 or negative. For example, localTicks 30 of
			// ticks 60 gives 0.5.
			float progress = Mth.m_14036_(localTicks / Math.max(1, effect.ticks()), 0.0F, 1.0F);
			boolean active = effect.refreshEntity() >= 0;
			// A non-negative refresh entity keeps alpha fixed at 215. Otherwise alpha fades
			// linearly from 225 toward 0, so progress 0.4 gives (int)(225 * 0.6) = 135.
			int alpha = active ? 215 : (int) (225.0F * (1.0F - progress));
			// A colour of 0 means unset and falls back to the default violet.
			int violet = effect.color() == 0 ? 0xCA375A : effect.color();
			// Start-to-end vector; the directional shapes use it for their length and heading.
			Vec3 delta = effect.to().m_82546_(effect.from());
			switch (effect.shape()) {
				case MANGEKYO_MARK, MANGEKYO_MIND, YACHIHOKO_MARK -> {
					pose.m_85841_(effect.size(), effect.size(), effect.size());
					// Slow spin about the vertical axis, with the angle in radians proportional to
					// the animation tick.
					pose.m_252781_(Axis.f_252436_.m_252961_(animationTick * 0.018F));
					boolean jigan = effect.shape() == JutsuVisuals.Shape.MANGEKYO_MIND;
					boolean indra = effect.shape() == JutsuVisuals.Shape.YACHIHOKO_MARK;
					// The Yachihoko mark draws at twice the effect size, on top of the size scale
					// already applied.
					if (indra) pose.m_85841_(2.0F, 2.0F, 2.0F);
					// Yachihoko always uses its own red. The mind shape uses a green default only
					// when no colour was given. Everything else uses the configured colour or the
					// default violet.
					int iris = indra ? 0xBA2339 : jigan && effect.color() == 0 ? 0x76D8A1 : violet;
					eye(pose, consumer, iris, alpha, animationTick);
					if (indra) brand(pose.m_85850_().m_252922_(), consumer, alpha, animationTick);
					// Second copy of the eye, turned 90 degrees about the vertical axis at
					// two-thirds alpha. Its own push/pop keeps that turn off the strands drawn
					// below.
					pose.m_85836_();
					pose.m_252781_(Axis.f_252436_.m_252977_(90.0F));
					eye(pose, consumer, iris, alpha * 2 / 3, animationTick);
					if (indra) brand(pose.m_85850_().m_252922_(), consumer, alpha * 2 / 3, animationTick);
					pose.m_85849_();
					// Mind shape only: five strands hang below the eye. They are spaced evenly on
					// a circle of radius 0.28 that turns with the tick, and each end sways
					// sideways by up to 0.025.
					if (jigan) for (int i = 0; i < 5; i++) {
						double a = Math.PI * 2.0 * i / 5.0 + animationTick * 0.012;
						Vec3 start = new Vec3(Math.cos(a) * 0.28, -0.10, Math.sin(a) * 0.28);
						Vec3 end = start.m_82520_(Math.sin(animationTick * 0.08 + i) * 0.025, -0.38, 0);
						tube(consumer, pose.m_85850_().m_252922_(), start, end, 0.005, 0x6BADA1, alpha / 2);
					}
				}
				case ORIGAMI_REPLACEMENT -> origami(pose, consumer, effect.size(), progress, alpha, animationTick);
				case MANGEKYO_BLINK -> blink(pose, consumer, delta, effect.size(), violet, progress, alpha);
				case MANGEKYO_ECHO -> {
					pose.m_85841_(effect.size(), effect.size(), effect.size());
					echo(pose.m_85850_().m_252922_(), consumer, violet, progress, alpha, animationTick, false);
				}
				case MANGEKYO_RECURRENCE -> {
					pose.m_85841_(effect.size(), effect.size(), effect.size());
					echo(pose.m_85850_().m_252922_(), consumer, violet, progress, alpha, animationTick, true);
				}
				case MANGEKYO_REFLECTION -> {
					// When start and end coincide (squared length under 1e-8), the effect's
					// direction is used instead, so orient still gets a heading.
					orient(pose, delta.m_82556_() < 1.0E-8 ? effect.direction() : delta);
					pose.m_85841_(effect.size(), effect.size(), effect.size());
					mirror(pose.m_85850_().m_252922_(), consumer, violet, progress, alpha);
				}
				case MANGEKYO_PRESSURE -> {
					pose.m_85841_(effect.size(), effect.size(), effect.size());
					pressure(pose.m_85850_().m_252922_(), consumer, violet, progress, alpha, animationTick);
				}
				case MANGEKYO_WEAPON_TRACE -> {
					orient(pose, delta.m_82556_() < 1.0E-8 ? effect.direction() : delta);
					// The blade length is capped at 8, however far apart the endpoints are.
					trace(pose.m_85850_().m_252922_(), consumer, violet, Math.min(8.0, delta.m_82553_()), effect.size(),
							progress, alpha);
				}
				case SHARINGAN_STAKES -> {
					pose.m_85841_(effect.size(), effect.size(), effect.size());
					stakes(pose.m_85850_().m_252922_(), consumer, alpha);
				}
				case SHARINGAN_ILLUSION_LOOP -> {
					pose.m_85841_(effect.size(), effect.size(), effect.size());
					illusionLoop(pose.m_85850_().m_252922_(), consumer, alpha, animationTick);
				}
				default -> {
				}
			}
		} finally {
			// Matches the push at the start of render, including when a builder throws.
			pose.m_85849_();
		}
		return true;
	}

	/**
	 * Rotates the pose so that local +Z points along direction: a yaw about Y by atan2(x, z), then
	 * a pitch about X from the vertical component over the horizontal distance. A near-zero vector
	 * leaves the pose unchanged.
	 */
	private static void orient(PoseStack pose, Vec3 direction) {
		if (direction.m_82556_() < 1.0E-10) return;
		pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(direction.f_82479_, direction.f_82481_)));
		pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan2(direction.f_82480_, direction.m_165924_())));
	}

	private static void tube(VertexConsumer consumer, Matrix4f matrix, Vec3 from, Vec3 to, double radius, int rgb,
			int alpha) {
		// Clamps alpha to 0..255 before delegating, so the scaled alphas that callers pass stay
		// within byte range.
		JutsuEffectRenderer.tube(consumer, matrix, from, to, radius, rgb, Mth.m_14045_(alpha, 0, 255));
	}

	/**
	 * Draws an almond outline from two mirrored 16-segment sine arcs (0.70 wide, up to 0.13 tall),
	 * a pupil sphere at the origin, and three comma tails 120 degrees apart that rotate against
	 * the tick. Everything lies in the local XY plane.
	 */
	private static void eye(PoseStack pose, VertexConsumer consumer, int color, int alpha, float tick) {
		Matrix4f matrix = pose.m_85850_().m_252922_();
		for (int side = -1; side <= 1; side += 2) {
			Vec3 previous = new Vec3(-0.35, 0.0, 0.0);
			for (int i = 1; i <= 16; i++) {
				double t = i / 16.0;
				Vec3 next = new Vec3((t - 0.5) * 0.70, side * Math.sin(t * Math.PI) * 0.13, 0.0);
				tube(consumer, matrix, previous, next, 0.009, color, alpha);
				previous = next;
			}
		}
		JutsuEffectRenderer.sphere(consumer, matrix, Vec3.f_82478_, 0.045, color, alpha);
		for (int comma = 0; comma < 3; comma++) {
			double base = Math.PI * 2.0 * comma / 3.0 - tick * 0.025;
			Vec3 previous = null;
			for (int i = 0; i <= 8; i++) {
				double a = base + i * 0.11;
				double r = 0.105 + i * 0.008;
				Vec3 next = new Vec3(Math.cos(a) * r, Math.sin(a) * r, 0.0);
				// The first point only seeds previous, so each comma has 8 segments, and its
				// radius tapers from 0.018 as i grows.
				if (previous != null) tube(consumer, matrix, previous, next, 0.018 * (1.0 - i / 11.0), color, alpha);
				previous = next;
			}
		}
	}

	/**
	 * Eight spokes at 45-degree steps, offset by 22.5 degrees. Each has a dark inner segment from
	 * radius 0.24 to 0.31 and a brighter outer segment bent 0.18 rad ahead out to 0.40, whose
	 * alpha pulses between 55% and 85%.
	 */
	private static void brand(Matrix4f matrix, VertexConsumer consumer, int alpha, float tick) {
		for (int spoke = 0; spoke < 8; spoke++) {
			double a = Math.PI * spoke / 4.0 + Math.PI / 8.0;
			Vec3 hub = new Vec3(Math.cos(a) * 0.24, Math.sin(a) * 0.24, 0.0);
			Vec3 mid = new Vec3(Math.cos(a) * 0.31, Math.sin(a) * 0.31, 0.0);
			Vec3 tip = new Vec3(Math.cos(a + 0.18) * 0.40, Math.sin(a + 0.18) * 0.40, 0.0);
			tube(consumer, matrix, hub, mid, 0.012, 0x70182C, alpha);
			tube(consumer, matrix, mid, tip, 0.008, 0xD7394B,
					(int) (alpha * (0.70 + 0.15 * Math.sin(tick * 0.04 + spoke))));
		}
	}

	/**
	 * After orienting along delta, draws a 3x3 grid of filaments sliding along the path and an
	 * outline figure at each end. The path length is capped at 24.
	 */
	private static void blink(PoseStack pose, VertexConsumer consumer, Vec3 delta, float size, int color,
			float progress, int alpha) {
		double length = Math.min(24.0, delta.m_82553_());
		orient(pose, delta);
		Matrix4f matrix = pose.m_85850_().m_252922_();
		for (int filament = 0; filament < 9; filament++) {
			double x = (filament % 3 - 1) * 0.11 * size;
			double y = (filament / 3 - 1) * 0.34 * size;
			// Filaments start at up to 65% of the path as progress grows and run for at least 0.30
			// or a quarter of the length, clipped at the end. For example, length 10 at progress
			// 0.5 gives start 3.25 and end 5.65.
			double start = length * progress * 0.65;
			double end = Math.min(length, start + Math.max(0.30, length * 0.24));
			tube(consumer, matrix, new Vec3(x, y, start), new Vec3(x * 0.5, y * 0.9, end), 0.006 * size, color,
					alpha / 2);
		}
		for (int image = 0; image < 2; image++) {
			// The first figure sits at the origin at half alpha; the second sits at the far end at
			// full alpha.
			double z = image == 0 ? 0.0 : length;
			int opacity = image == 0 ? alpha / 2 : alpha;
			outline(matrix, consumer, new Vec3(0, 0, z), size, color, opacity);
		}
	}

	/**
	 * Joins ten fixed points, mirrored about x = 0, into nine tube segments. Both the points and
	 * the tube radius are scaled by size, and the points are offset by origin.
	 */
	private static void outline(Matrix4f matrix, VertexConsumer consumer, Vec3 origin, double size, int color,
			int alpha) {
		Vec3[] line = {new Vec3(-0.26, -0.75, 0), new Vec3(-0.21, 0.05, 0), new Vec3(-0.33, 0.26, 0),
				new Vec3(-0.12, 0.40, 0), new Vec3(-0.12, 0.68, 0), new Vec3(0.12, 0.68, 0),
				new Vec3(0.12, 0.40, 0), new Vec3(0.33, 0.26, 0), new Vec3(0.21, 0.05, 0), new Vec3(0.26, -0.75, 0)};
		for (int i = 1; i < line.length; i++) tube(consumer, matrix, origin.m_82549_(line[i - 1].m_82490_(size)),
				origin.m_82549_(line[i].m_82490_(size)), 0.009 * size, color, alpha);
	}

	/**
	 * Draws three outlines that spread sideways with progress and six radial shards. Recurrence
	 * reverses and speeds the shard spin, doubles the shard thickness and adds a pink hook at each
	 * shard tip.
	 */
	private static void echo(Matrix4f matrix, VertexConsumer consumer, int color, float progress, int alpha,
			float tick, boolean recurrence) {
		for (int image = 0; image < 3; image++) {
			// Offsets are -s, 0 and +s, where s = 0.12 + 0.18 * progress (0.21 at progress 0.5).
			// Each is also shifted a quarter of that in z, and the alphas are full, half and a
			// third.
			double offset = (image - 1) * (0.12 + progress * 0.18);
			outline(matrix, consumer, new Vec3(offset, 0, offset * 0.25), 1.0, color, alpha / (image + 1));
		}
		for (int shard = 0; shard < 6; shard++) {
			double a = shard * Math.PI / 3.0 + tick * (recurrence ? -0.025 : 0.018);
			Vec3 inside = new Vec3(Math.cos(a) * 0.46, Math.sin(a) * 0.68, 0);
			Vec3 outside = new Vec3(Math.cos(a) * (0.58 + progress * 0.12), Math.sin(a) * (0.80 + progress * 0.12), 0);
			tube(consumer, matrix, inside, outside, recurrence ? 0.018 : 0.009, color, alpha);
			if (recurrence) {
				tube(consumer, matrix, outside, outside.m_82520_(-0.035, 0.07, 0), 0.010, 0xE77892, alpha / 2);
			}
		}
	}

	/**
	 * Draws seven translucent panels on a curved arc whose bottom and top edges pinch inward as
	 * progress grows, with highlight edges on even panels. It also draws five bent rays whose far
	 * ends reach further back in z with progress.
	 */
	private static void mirror(Matrix4f matrix, VertexConsumer consumer, int color, float progress, int alpha) {
		for (int panel = 0; panel < 7; panel++) {
			double x = (panel - 3) * 0.16;
			// Depth falls with x squared: the centre panel sits at 0.18, and the outer panels at x
			// = ±0.48 sit at about 0.099.
			double depth = 0.18 - x * x * 0.35;
			Vec3 a = new Vec3(x - 0.06, -0.50 + progress * 0.12, depth);
			Vec3 b = new Vec3(x + 0.06, -0.42, depth);
			Vec3 c = new Vec3(x + 0.08, 0.52 - progress * 0.12, depth);
			Vec3 d = new Vec3(x - 0.05, 0.43, depth);
			JutsuEffectRenderer.quad(consumer, matrix, a, b, c, d, color, alpha / 4);
			tube(consumer, matrix, a, d, 0.007, color, alpha);
			if ((panel & 1) == 0) tube(consumer, matrix, b, c, 0.004, 0xE7D8FF, alpha / 2);
		}
		for (int line = 0; line < 5; line++) {
			double x = (line - 2) * 0.18;
			tube(consumer, matrix, new Vec3(x, -0.20, -0.25), new Vec3(x * 0.6, -0.12, 0.12), 0.008, color, alpha);
			tube(consumer, matrix, new Vec3(x * 0.6, -0.12, 0.12), new Vec3(x * 0.4, 0.05, -0.48 - progress * 0.30),
					0.006, color, alpha / 2);
		}
	}

	private static void pressure(Matrix4f matrix, VertexConsumer consumer, int color, float progress, int alpha,
			float tick) {
		for (int strand = 0; strand < 16; strand++) {
			// Golden-angle steps in radians scatter the strands evenly around the axis, and the
			// radius cycles through four rings from 0.30 to 0.87.
			double a = strand * 2.399963229728653;
			double r = 0.30 + (strand % 4) * 0.19;
			// The fractional part gives each strand a staggered phase that repeats. At 0.055 per
			// tick a full fall takes about 18 ticks, dropping the strand top from y 0.75 to -0.70.
			double fall = (tick * 0.055 + strand * 0.127) % 1.0;
			Vec3 top = new Vec3(Math.cos(a) * r, 0.75 - fall * 1.45, Math.sin(a) * r);
			tube(consumer, matrix, top, top.m_82520_(0, -0.23, 0), 0.009, color, alpha * 2 / 3);
			// Only the first eight strands also get a floor ray, whose outer end spreads from 0.55
			// to 0.85 as progress goes from 0 to 1.
			if (strand < 8) {
				Vec3 from = new Vec3(Math.cos(a) * 0.18, -0.74, Math.sin(a) * 0.18);
				Vec3 to = new Vec3(Math.cos(a) * (0.55 + progress * 0.30), -0.72, Math.sin(a) * (0.55 + progress * 0.30));
				tube(consumer, matrix, from, to, 0.006, 0x81727B, alpha / 2);
			}
		}
	}

	/**
	 * Four edges run along z from a square butt of radius 0.07 * size to 0.025 * size at the tip.
	 * The blade is at least 0.18 long and shortens by up to 15% with progress. Edges 0 and 2 also
	 * get a thin pale highlight.
	 */
	private static void trace(Matrix4f matrix, VertexConsumer consumer, int color, double length, float size,
			float progress, int alpha) {
		double extent = Math.max(0.18, length);
		for (int edge = 0; edge < 4; edge++) {
			double a = edge * Math.PI / 2.0;
			Vec3 butt = new Vec3(Math.cos(a) * 0.07 * size, Math.sin(a) * 0.07 * size, 0);
			Vec3 tip = new Vec3(Math.cos(a) * 0.025 * size, Math.sin(a) * 0.025 * size,
					extent * (1.0 - progress * 0.15));
			tube(consumer, matrix, butt, tip, 0.005 * size, color, alpha);
			if (edge == 0 || edge == 2) tube(consumer, matrix, butt.m_82520_(0, 0.035, 0), tip.m_82520_(0, 0.012, 0),
					0.002 * size, 0xECE5FF, alpha / 2);
		}
	}

	private static void stakes(Matrix4f matrix, VertexConsumer consumer, int alpha) {
		// Two alternating rings of slender square prisms, each tapering to a point.
		for (int stake = 0; stake < 6; stake++) {
			// Six stakes at 60-degree steps on a ring of radius 1.03. Even stakes rise from a low
			// base and odd stakes descend from a high base, and each aims across the centre.
			double angle = Math.PI * stake / 3.0 + 0.18;
			Vec3 base = new Vec3(Math.cos(angle) * 1.03, stake % 2 == 0 ? 0.18 : 1.66,
					Math.sin(angle) * 1.03);
			Vec3 tip = new Vec3(-Math.cos(angle) * 0.30, stake % 2 == 0 ? 1.21 : 0.55,
					-Math.sin(angle) * 0.30);
			Vec3 axis = tip.m_82546_(base).m_82541_();
			Vec3 blendStart = tip.m_82546_(axis.m_82490_(0.24));
			// The side frame comes from the cross product with world up. Every stake spans 1.33
			// horizontally, so its axis is never vertical and the cross product never vanishes.
			Vec3 normal = axis.m_82537_(new Vec3(0, 1, 0)).m_82541_();
			Vec3 binormal = normal.m_82537_(axis);
			double radius = 0.043;
			// Each of the four faces adds a shaded side quad ending 0.24 before the tip, a lighter
			// triangle closing to the tip (a quad with a repeated vertex) and a dark base
			// triangle. Face 0 also adds a highlight edge.
			for (int face = 0; face < 4; face++) {
				double a = face * Math.PI / 2.0 + Math.PI / 4.0;
				double next = a + Math.PI / 2.0;
				Vec3 u = normal.m_82490_(Math.cos(a) * radius).m_82549_(binormal.m_82490_(Math.sin(a) * radius));
				Vec3 v = normal.m_82490_(Math.cos(next) * radius).m_82549_(binormal.m_82490_(Math.sin(next) * radius));
				Vec3 bl = base.m_82549_(u);
				Vec3 br = base.m_82549_(v);
				Vec3 jl = blendStart.m_82549_(u);
				Vec3 jr = blendStart.m_82549_(v);
				int shade = face % 2 == 0 ? 0x2A1020 : 0x501A30;
				JutsuEffectRenderer.quad(consumer, matrix, bl, br, jr, jl, shade, alpha);
				JutsuEffectRenderer.quad(consumer, matrix, jl, jr, tip, tip, 0x8B2E48, alpha);
				JutsuEffectRenderer.quad(consumer, matrix, base, br, bl, bl, 0x1C1019, alpha);
				if (face == 0) tube(consumer, matrix, bl, jl, 0.006, 0xC86478, alpha * 2 / 3);
			}
		}
	}

	/**
	 * Draws three figure-eight-like loops, with y following the sine of twice the angle. They are
	 * phased 120 degrees apart and grow in radius, and the outer two are thinner and dimmer.
	 */
	private static void illusionLoop(Matrix4f matrix, VertexConsumer consumer, int alpha, float tick) {
		for (int repeat = 0; repeat < 3; repeat++) {
			Vec3 previous = null;
			for (int segment = 0; segment <= 40; segment++) {
				double angle = Math.PI * segment / 20.0 + tick * 0.018 + repeat * Math.PI * 2.0 / 3.0;
				double radius = 0.53 + repeat * 0.13;
				Vec3 current = new Vec3(Math.cos(angle) * radius, Math.sin(angle * 2.0) * 0.67,
						Math.sin(angle) * radius);
				// Segments 10, 20, 30 and 40 are skipped, leaving four gaps in each loop; segment
				// 0 only seeds previous.
				if (previous != null && segment % 10 != 0) {
					tube(consumer, matrix, previous, current, repeat == 0 ? 0.016 : 0.009,
							repeat == 1 ? 0xA14B67 : 0x59203B, alpha / (repeat + 1));
					if (segment % 5 == 0) tube(consumer, matrix, previous.m_82520_(0, 0.027, 0),
							current.m_82520_(0, 0.027, 0), 0.003, 0xD8B1C2, alpha / 3);
				}
				previous = current;
			}
		}
	}

	/**
	 * Places 28 folded paper pieces on a golden-angle spiral whose radius and height grow with
	 * progress. Each piece has its own push/pop with a translate, a facing yaw, a rocking roll,
	 * one of four size variants and a wing fold that flaps with the tick.
	 */
	private static void origami(PoseStack pose, VertexConsumer consumer, float size, float progress, int alpha,
			float tick) {
		for (int i = 0; i < 28; i++) {
			double angle = i * 2.39996323;
			// The radius is a base ring of 0.12–0.32 plus an outward drift of 0.8–1.44 times
			// progress. For example, i = 7 at progress 0.5 gives 0.22 + 0.56 = 0.78, before size
			// is applied.
			double radius = 0.12 + (i % 3) * 0.10 + progress * (0.8 + (i % 5) * 0.16);
			pose.m_85836_();
			pose.m_85837_(Math.cos(angle) * radius * size,
					(i % 8 * 0.21 - 0.72 + progress * 0.65) * size, Math.sin(angle) * radius * size);
			pose.m_252781_(Axis.f_252436_.m_252961_((float) (-angle + tick * 0.025)));
			pose.m_252781_(Axis.f_252403_.m_252961_((float) Math.sin(tick * 0.15 + i) * 0.25f));
			float scale = size * (0.70f + (i % 4) * 0.15f);
			pose.m_85841_(scale, scale, scale);
			Matrix4f matrix = pose.m_85850_().m_252922_();
			double fold = 0.13 + Math.sin(tick * 0.20 + i) * 0.035;
			Vec3 nose = new Vec3(0, 0.035, -0.16);
			Vec3 tail = new Vec3(0, 0.015, 0.15);
			Vec3 under = new Vec3(0, -0.055, 0);
			Vec3 left = new Vec3(-0.22, fold, 0.025);
			Vec3 right = new Vec3(0.22, fold, 0.025);
			// Each quad repeats its last vertex to form a triangle: two wing faces and a keel,
			// with a tube along the centre line.
			JutsuEffectRenderer.quad(consumer, matrix, nose, left, tail, tail, 0xF4FAFF, alpha);
			JutsuEffectRenderer.quad(consumer, matrix, nose, tail, right, right, 0xD8E7F0, alpha);
			JutsuEffectRenderer.quad(consumer, matrix, nose, under, tail, tail, 0xA5BDCF, alpha);
			tube(consumer, matrix, nose, tail, 0.004, 0x789AAF, alpha);
			pose.m_85849_();
		}
	}
}
