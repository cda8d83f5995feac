/*
 * Models the iron sand hail as 48 thin four-sided pyramid shards, each looping along a 16-tick
 * path from an origin toward a target with staggered phases, and tests them exactly against blocks
 * and entity boxes by separating axes. Pattern fixes a world frame from the origin-to-target
 * direction, rotates the shard shape into it and precomputes the shape's projection on every
 * candidate axis. clipToTerrain records for each shard the phase where its path first meets a
 * block, and visible, motions and Motion.hits then cut each shard there. Until that call every
 * wall phase stays infinite, so nothing is cut.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shard motion, terrain arrival and exact-pattern intersection for the iron sand hail. */
public final class IronSandHailGeometry {
	public static final int SHARDS = 48;
	/**
	 * Ticks for one full trip of a shard, from phase 0 to 1.
	 */
	public static final int LIFETIME = 16;

	private static final double EPSILON = 1.0e-9;
	/**
	 * World axes, which are also the face normals of any block or entity box; used directly as
	 * separating axes and crossed with shard edges.
	 */
	private static final Vec3[] BOX_AXES = new Vec3[]{
			new Vec3(1.0, 0.0, 0.0),
			new Vec3(0.0, 1.0, 0.0),
			new Vec3(0.0, 0.0, 1.0)
	};

	private IronSandHailGeometry() {
	}

	/**
	 * Fractional position of a shard along its loop; adding index times 0.618 spreads the shards
	 * out, e.g. index 1 at age 8 gives 0.5 + 0.618 = 1.118, so 0.118.
	 */
	public static double phase(int index, double age) {
		double phase = age / LIFETIME + index * 0.618;
		return phase - Math.floor(phase);
	}

	/**
	 * Base point in the pattern frame: z advances to length, x drifts sideways in proportion to
	 * distance travelled, and y falls from 1.4 times scale plus a per-index offset down to that
	 * offset alone. Every coordinate is linear in phase, so the path between two phases is a
	 * straight segment, which the collision code relies on.
	 */
	public static Vec3 localBase(int index, double length, double scale, double phase) {
		return new Vec3(
				Math.sin(index * 2.4) * (phase * length) * 0.42 * scale,
				(1.4 * (1.0 - phase) + Math.cos(index * 3.7) * 0.65) * scale,
				phase * length);
	}

	public static Vec3[] localVertices(int index, double length, double scale, double age) {
		Vec3 center = localBase(index, length, scale, phase(index, age));
		Vec3[] offsets = localOffsets(scale);
		Vec3[] vertices = new Vec3[5];
		for (int i = 0; i < vertices.length; i++) vertices[i] = center.m_82549_(offsets[i]);
		return vertices;
	}

	private static Vec3[] localOffsets(double scale) {
		// Tip direction, forward and slightly downward; side and up are built perpendicular to it,
		// so the four base corners form a small square around the base point.
		Vec3 forward = new Vec3(0.0, -0.18 * scale, 0.5 * scale).m_82541_();
		Vec3 side = forward.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_().m_82490_(0.045 * scale);
		Vec3 up = forward.m_82537_(side).m_82541_().m_82490_(0.045 * scale);
		// Indices 0 to 3 walk around the base square and 4 is the tip, an order the edge and face
		// axes in Pattern depend on.
		return new Vec3[]{side, up, side.m_82490_(-1.0), up.m_82490_(-1.0), new Vec3(0.0, -0.18 * scale, 0.5 * scale)};
	}

	/**
	 * One cast of the hail, with its own frame, rotated shard shape and per-shard wall phases;
	 * after construction the wall phases change only in clipToTerrain.
	 */
	public static final class Pattern {
		private final Vec3 origin;
		private final Vec3 right;
		private final Vec3 up;
		private final Vec3 forward;
		private final double length;
		private final double size;
		private final Vec3[] offsets;
		private final List<Projection> projections = new ArrayList<>();
		/**
		 * Phase at which each shard first touches terrain; infinity means it never stops early.
		 */
		private final double[] wallPhase = new double[SHARDS];
		private final AABB offsetBounds;

		public Pattern(Vec3 origin, Vec3 target, double size) {
			this(origin, target, new Vec3(0.0, 0.0, 1.0), size);
		}

		public Pattern(Vec3 origin, Vec3 target, Vec3 fallbackDirection, double size) {
			this.origin = origin;
			// Size is floored at 0.001 and travel capped at 12 blocks, so a farther target does
			// not lengthen the path.
			this.size = Math.max(0.001, size);
			this.length = Math.min(12.0, origin.m_82554_(target));
			Vec3 direction = target.m_82546_(origin);
			// A coincident origin and target falls back to the given direction, and if that is
			// also near zero, to +Z.
			if (direction.m_82556_() <= EPSILON) direction = fallbackDirection;
			this.forward = direction.m_82556_() > EPSILON ? direction.m_82541_() : new Vec3(0.0, 0.0, 1.0);
			// Frame built from yaw only: right stays horizontal and up is forward crossed with
			// right, so pitch tilts up but never right.
			double yaw = Math.atan2(forward.f_82479_, forward.f_82481_);
			this.right = new Vec3(Math.cos(yaw), 0.0, -Math.sin(yaw));
			this.up = forward.m_82537_(right);
			this.offsets = Arrays.stream(localOffsets(this.size)).map(this::rotate).toArray(Vec3[]::new);
			AABB bounds = new AABB(offsets[0], offsets[0]);
			for (Vec3 offset : offsets) bounds = bounds.m_82367_(new AABB(offset, offset));
			offsetBounds = bounds;

			// Candidate axes for box against pyramid: the three box normals, the base face normal,
			// the four side face normals, and each pyramid edge crossed with each box axis.
			for (Vec3 candidate : BOX_AXES) addAxis(candidate);
			addAxis(offsets[1].m_82546_(offsets[0]).m_82537_(offsets[2].m_82546_(offsets[0])));
			for (int i = 0; i < 4; i++) {
				Vec3 baseEdge = offsets[(i + 1) % 4].m_82546_(offsets[i]);
				Vec3 tipEdge = offsets[4].m_82546_(offsets[i]);
				addAxis(baseEdge.m_82537_(tipEdge));
				for (Vec3 axis : BOX_AXES) {
					addAxis(baseEdge.m_82537_(axis));
					addAxis(tipEdge.m_82537_(axis));
				}
			}

			Arrays.fill(wallPhase, Double.POSITIVE_INFINITY);
		}

		/**
		 * Maps pattern-frame x, y and z onto right, up and forward.
		 */
		private Vec3 rotate(Vec3 local) {
			return right.m_82490_(local.f_82479_).m_82549_(up.m_82490_(local.f_82480_))
					.m_82549_(forward.m_82490_(local.f_82481_));
		}

		public Vec3 base(int index, double phase) {
			return origin.m_82549_(rotate(localBase(index, length, size, phase)));
		}

		/**
		 * Skips zero vectors from parallel edges and axes within about 1e-8 of one already stored,
		 * since those would repeat the same test.
		 */
		private void addAxis(Vec3 candidate) {
			if (candidate.m_82556_() < EPSILON) return;
			Vec3 axis = candidate.m_82541_();
			for (Projection existing : projections)
				if (Math.abs(axis.m_82526_(existing.axis)) > 0.99999999) return;
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			for (Vec3 offset : offsets) {
				double projection = offset.m_82526_(axis);
				min = Math.min(min, projection);
				max = Math.max(max, projection);
			}
			projections.add(new Projection(axis, min, max));
		}

		/** Records for each shard the phase at which its sweep first touches a block. */
		public void clipToTerrain(Level level, Entity owner) {
			for (int i = 0; i < SHARDS; i++) {
				Vec3 start = base(i, 0.0);
				Vec3 end = base(i, 1.0);
				final double[] arrivalPhase = new double[]{Double.POSITIVE_INFINITY};
				// Each block shape in the swept bounds is tested exactly; because the base moves
				// linearly in phase, the contact fraction over phase 0 to 1 is itself the arrival
				// phase, and the smallest over all blocks is kept.
				AbilityCollision.blockShapes(level, owner, bounds(start, end).m_82400_(EPSILON),
						(blockPos, blockBox) -> arrivalPhase[0] = Math.min(arrivalPhase[0],
								contactFraction(blockBox, start, end)));
				wallPhase[i] = arrivalPhase[0];
			}
		}

		public boolean visible(int shard, double age) {
			return phase(shard, age) < wallPhase[shard] - EPSILON;
		}

		public List<Motion> motions(double fromAge, double toAge) {
			List<Motion> result = new ArrayList<>(SHARDS + 4);
			// A negative age step counts as no movement.
			double frameProgress = Math.max(0.0, toAge - fromAge) / LIFETIME;
			for (int shard = 0; shard < SHARDS; shard++) {
				double fromPhase = phase(shard, fromAge);
				double toPhase = fromPhase + frameProgress;
				// A step carrying the phase past 1 is split at the wrap, e.g. phase 0.95 with
				// progress 0.1 gives 0.95 to 1.0 and then 0.0 to 0.05; the tolerance stops
				// rounding from making an empty second part.
				if (toPhase <= 1.000000001) {
					addMotion(result, shard, fromPhase, Math.min(1.0, toPhase));
				} else {
					addMotion(result, shard, fromPhase, 1.0);
					addMotion(result, shard, 0.0, toPhase - 1.0);
				}
			}
			return result;
		}

		private void addMotion(List<Motion> result, int shard, double fromPhase, double toPhase) {
			// Segments starting at or past the wall are dropped and the end is clamped to the wall
			// phase; endsAtWall records that the clamp was reached.
			if (fromPhase >= wallPhase[shard] - EPSILON) return;
			double clampedPhase = Math.min(toPhase, wallPhase[shard]);
			Vec3 start = base(shard, fromPhase);
			Vec3 end = base(shard, clampedPhase);
			result.add(new Motion(this, shard, start, end, bounds(start, end),
					clampedPhase >= wallPhase[shard] - EPSILON));
		}

		/**
		 * Swept box of the base segment, shifted by the offset box's minimum corner and stretched
		 * by its size, so it covers the whole shard at every point of the segment.
		 */
		private AABB bounds(Vec3 start, Vec3 end) {
			return new AABB(start, end)
					.m_82386_(offsetBounds.f_82288_, offsetBounds.f_82289_, offsetBounds.f_82290_)
					.m_82363_(offsetBounds.m_82362_(), offsetBounds.m_82376_(), offsetBounds.m_82385_());
		}

		/**
		 * Swept separating-axis test: on each axis the box spans centre plus or minus radius and
		 * the shard spans start plus min to max plus velocity times t, so overlap needs velocity
		 * times t between offsetMin and offsetMax. The t intervals from all axes are intersected
		 * within 0 to 1; an empty result gives infinity, otherwise the earliest t. Example:
		 * velocity 2, offsetMin 1, offsetMax 1.5 allows t from 0.5 to 0.75.
		 */
		private double contactFraction(AABB target, Vec3 start, Vec3 end) {
			double entry = 0.0;
			double exit = 1.0;
			Vec3 targetCentre = target.m_82399_();
			Vec3 targetExtent = new Vec3(target.m_82362_() * 0.5, target.m_82376_() * 0.5, target.m_82385_() * 0.5);
			Vec3 movement = end.m_82546_(start);
			for (Projection projection : projections) {
				Vec3 axis = projection.axis;
				double targetRadius = Math.abs(axis.f_82479_) * targetExtent.f_82479_
						+ Math.abs(axis.f_82480_) * targetExtent.f_82480_
						+ Math.abs(axis.f_82481_) * targetExtent.f_82481_;
				double targetCentreProjection = targetCentre.m_82526_(axis);
				double startProjection = start.m_82526_(axis);
				double velocity = movement.m_82526_(axis);
				double offsetMin = targetCentreProjection - targetRadius - startProjection - projection.max;
				double offsetMax = targetCentreProjection + targetRadius - startProjection - projection.min;
				// No motion along this axis: either separated throughout, which rules out contact,
				// or overlapping throughout, which adds no limit.
				if (Math.abs(velocity) < EPSILON) {
					if (offsetMin > EPSILON || offsetMax < -EPSILON) return Double.POSITIVE_INFINITY;
					continue;
				}
				double axisEntry = offsetMin / velocity;
				double axisExit = offsetMax / velocity;
				if (axisEntry > axisExit) {
					double swap = axisEntry;
					axisEntry = axisExit;
					axisExit = swap;
				}
				entry = Math.max(entry, axisEntry);
				exit = Math.min(exit, axisExit);
				if (entry > exit + EPSILON) return Double.POSITIVE_INFINITY;
			}
			return Math.max(0.0, entry);
		}
	}

	/**
	 * One shard's straight segment within a frame, with its swept bounds for coarse filtering
	 * before the exact test.
	 */
	public record Motion(Pattern pattern, int index, Vec3 from, Vec3 to, AABB bounds, boolean endsAtWall) {
		public boolean hits(AABB target) {
			double fraction = pattern.contactFraction(target, from, to);
			// On a segment stopped by a wall, contact only near fraction 1 is rejected, so a box
			// touched just where the shard comes to rest does not count.
			return Double.isFinite(fraction) && (!endsAtWall || fraction < 0.999999999);
		}
	}

	/**
	 * Unit axis with the minimum and maximum projection of the five shard corners relative to the
	 * base point.
	 */
	private record Projection(Vec3 axis, double min, double max) {
	}
}
