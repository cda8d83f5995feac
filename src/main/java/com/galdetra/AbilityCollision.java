/*
 * Collision helpers for abilities: sphere tests and swept-sphere tests against boxes, a swept-box
 * sweep against blocks and entities, and searches that lift a sphere or box upward until it fits.
 * Every block query goes through blockShapes, which walks the block cells around a bounds box and
 * hands each world-space shape box to a callback. Callers collect results through one-element
 * arrays because lambdas cannot reassign locals. sphereContactFraction is the shared core: it
 * turns a moving sphere into the first fraction of its path that touches a box, and positive
 * infinity means no contact.
 */
package com.galdetra;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class AbilityCollision {
	/**
	 * Tolerance added to comparisons so that contacts landing exactly on a face, or within
	 * rounding of it, still count.
	 */
	private static final double EPSILON = 1.0E-9;

	private AbilityCollision() {
	}

	/**
	 * Each d is the gap from the center to the nearer face on that axis, or zero inside that slab.
	 * Example: box x 0..1 and center x 3 give dx = max(-3, max(0, 2)) = 2. The summed squared gap
	 * is compared with the squared radius.
	 */
	public static boolean intersectsSphere(AABB box, Vec3 center, double radius) {
		double dx = Math.max(box.f_82288_ - center.f_82479_, Math.max(0.0, center.f_82479_ - box.f_82291_));
		double dy = Math.max(box.f_82289_ - center.f_82480_, Math.max(0.0, center.f_82480_ - box.f_82292_));
		double dz = Math.max(box.f_82290_ - center.f_82481_, Math.max(0.0, center.f_82481_ - box.f_82293_));
		return dx * dx + dy * dy + dz * dz <= radius * radius + EPSILON;
	}

	/**
	 * On server levels a touching box is still rejected when GreenPerfectCube.blocks returns true
	 * for the sphere center and the target box's m_82399_ point; on other levels only the box test
	 * applies.
	 */
	public static boolean intersectsSphere(Entity target, Vec3 center, double radius) {
		return intersectsSphere(target.m_20191_(), center, radius)
				&& (!(target.m_9236_() instanceof ServerLevel level)
						|| !GreenPerfectCube.blocks(level, center, target.m_20191_().m_82399_()));
	}

	/**
	 * True when a sphere moved from from to to touches the box anywhere on that path, including at
	 * either end.
	 */
	public static boolean intersectsCapsule(AABB box, Vec3 from, Vec3 to, double radius) {
		return Double.isFinite(sphereContactFraction(box, from, to, radius));
	}

	/**
	 * The center at first contact is interpolated along the path by the contact fraction; empty
	 * when the path never touches.
	 */
	public static Optional<Vec3> sphereContact(AABB box, Vec3 from, Vec3 to, double radius) {
		double fraction = sphereContactFraction(box, from, to, radius);
		return Double.isFinite(fraction)
				? Optional.of(from.m_165921_(to, fraction))
				: Optional.empty();
	}

	/**
	 * Keeps desired when the sphere already fits. Otherwise it tries raised centers in steps of
	 * 0.25, starting where the sphere bottom sits 0.05 above the floor, up to a lift of twice the
	 * radius plus 2. Example: radius 0.5, floor 64 and desired y 64.2 give an initial lift of
	 * max(0.05, 64.55 - 64.2) = 0.35. A candidate is taken only if it is clear and the climb to it
	 * crosses no block. Falls back to desired when nothing fits.
	 */
	public static Vec3 launchCenter(Level level, Entity source, Vec3 desired, Vec3 direction, double radius) {
		if (radius <= 0.0 || sphereClear(level, source, desired, radius)) {
			return desired;
		}
		// Without a source the floor is the sphere's own bottom.
		double floor = source == null ? desired.f_82480_ - radius : source.m_20186_();
		double initialLift = Math.max(0.05, floor + radius + 0.05 - desired.f_82480_);
		for (double lift = initialLift; lift <= radius * 2.0 + 2.0; lift += 0.25) {
			Vec3 candidate = desired.m_82520_(0.0, lift, 0.0);
			if (!sphereClear(level, source, candidate, radius)) {
				continue;
			}
			boolean[] blocked = {false};
			blockShapes(level, source, new AABB(desired, candidate).m_82400_(radius + EPSILON), (pos, box) -> {
				// Blocks topping out at or below the floor that touch the starting sphere are
				// skipped, so the ground being lifted off does not block the climb.
				if (box.f_82292_ <= floor + 0.05 && intersectsSphere(box, desired, radius)) {
					return;
				}
					if (intersectsCapsule(box, desired, candidate, radius)) {
						blocked[0] = true;
					}
				});
			if (!blocked[0]) {
				return candidate;
			}
		}
		return desired;
	}

	/**
	 * Box counterpart of launchCenter: returns the upward offset, in steps of 0.125 up to m_82376_
	 * of the box plus 2, at which the box is clear and nothing but floor-level blocks touching the
	 * original box lies in the swept area. Returns a zero offset when the box is already clear or
	 * no lift fits.
	 */
	public static Vec3 launchOffset(Level level, Entity source, AABB initial) {
		if (boxClear(level, source, initial)) {
			return Vec3.f_82478_;
		}
		double floor = source == null ? initial.f_82289_ : source.m_20186_();
		double first = Math.max(0.05, floor + 0.125 - initial.f_82289_);
		for (double lift = first; lift <= initial.m_82376_() + 2.0; lift += 0.125) {
			AABB candidate = initial.m_82386_(0.0, lift, 0.0);
			if (!boxClear(level, source, candidate)) {
				continue;
			}
			boolean[] blocked = {false};
			// swept, made from initial and candidate by m_82367_, is both the search area and the
			// blocking test.
			AABB swept = initial.m_82367_(candidate);
			blockShapes(level, source, swept, (pos, box) -> {
				if (box.f_82292_ <= floor + 0.05 && box.m_82381_(initial)) {
					return;
				}
				if (box.m_82381_(swept)) {
					blocked[0] = true;
				}
			});
			if (!blocked[0]) {
				return new Vec3(0.0, lift, 0.0);
			}
		}
		return Vec3.f_82478_;
	}

	/**
	 * True when no block shape box found in the area touches bounds.
	 */
	private static boolean boxClear(Level level, Entity source, AABB bounds) {
		boolean[] clear = {true};
		blockShapes(level, source, bounds, (pos, box) -> {
			if (box.m_82381_(bounds)) {
				clear[0] = false;
			}
		});
		return clear[0];
	}

	/**
	 * Only boxes touching the sphere itself count, so blocks in the corners of its bounding cube
	 * do not make it unclear.
	 */
	private static boolean sphereClear(Level level, Entity source, Vec3 point, double radius) {
		boolean[] clear = {true};
		blockShapes(level, source, new AABB(point, point).m_82400_(radius + EPSILON), (pos, box) -> {
			if (intersectsSphere(box, point, radius)) {
				clear[0] = false;
			}
		});
		return clear[0];
	}

	/**
	 * Splits the path at each t where the center crosses a face plane of the box. Within each
	 * interval every axis stays below, inside or above its slab, so the squared distance minus
	 * radius squared is one quadratic a t^2 + b t + c. The midpoint picks each axis's side. If the
	 * quadratic is already nonpositive at lo, lo is returned; otherwise the smaller root is
	 * returned if it lies in the interval. Result is 0 when the start touches, 1 when only the end
	 * touches, and infinity for no contact or a negative or non-finite radius.
	 */
	private static double sphereContactFraction(AABB box, Vec3 from, Vec3 to, double radius) {
		if (radius < 0.0 || !Double.isFinite(radius)) {
			return Double.POSITIVE_INFINITY;
		}
		if (intersectsSphere(box, from, radius)) {
			return 0.0;
		}
		double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
		double[] delta = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
		double[] minimum = {box.f_82288_, box.f_82289_, box.f_82290_};
		double[] maximum = {box.f_82291_, box.f_82292_, box.f_82293_};
		// Eight slots: the two ends plus at most two face crossings on each of three axes.
		double[] cuts = new double[8];
		int count = 0;
		cuts[count++] = 0.0;
		cuts[count++] = 1.0;
		for (int axis = 0; axis < 3; axis++) {
			// An axis that barely moves crosses no face; the midpoint classification still covers
			// it.
			if (Math.abs(delta[axis]) <= EPSILON) {
				continue;
			}
			for (double boundary : new double[]{minimum[axis], maximum[axis]}) {
				double t = (boundary - start[axis]) / delta[axis];
				if (t > 0.0 && t < 1.0) {
					cuts[count++] = t;
				}
			}
		}
		Arrays.sort(cuts, 0, count);
		for (int interval = 0; interval < count - 1; interval++) {
			double lo = cuts[interval];
			double hi = cuts[interval + 1];
			if (hi - lo < EPSILON) {
				continue;
			}
			double midpoint = (lo + hi) * 0.5;
			double a = 0.0;
			double b = 0.0;
			double c = -radius * radius;
			for (int axis = 0; axis < 3; axis++) {
				double sample = start[axis] + delta[axis] * midpoint;
				double boundary;
				if (sample < minimum[axis]) {
					boundary = minimum[axis];
				} else if (sample > maximum[axis]) {
					boundary = maximum[axis];
				} else {
					continue;
				}
				// Along this axis the gap at t is distance + delta*t, so squaring it adds delta
				// squared to a, 2*distance*delta to b and distance squared to c. Example: start x
				// 3, delta -2, face 1 gives (2 - 2t)^2 = 4t^2 - 8t + 4.
				double distance = start[axis] - boundary;
				a += delta[axis] * delta[axis];
				b += 2.0 * distance * delta[axis];
				c += distance * distance;
			}
			if ((a * lo + b) * lo + c <= EPSILON) {
				return lo;
			}
			// With no movement on any outside axis the distance is constant over the interval and
			// was already tested at lo.
			if (a < EPSILON) {
				continue;
			}
			double discriminant = b * b - 4.0 * a * c;
			if (discriminant < -EPSILON) {
				continue;
			}
			// The smaller root is when the sphere first reaches the box; the clamp pulls rounding
			// slop back inside the interval.
			double root = (-b - Math.sqrt(Math.max(0.0, discriminant))) / (2.0 * a);
			if (root >= lo - EPSILON && root <= hi + EPSILON) {
				return Mth.m_14008_(root, lo, hi);
			}
		}
		// Covers paths whose only contact is at the end point.
		return intersectsSphere(box, to, radius) ? 1.0 : Double.POSITIVE_INFINITY;
	}

	/**
	 * Returns the earliest block a sphere of the given radius meets on its way from from to to.
	 * Every shape box in the widened bounds gets a contact fraction and the smallest wins. The hit
	 * position is the sphere center at contact, and the last flag is true when the sphere already
	 * touched at the start. Without contact, the result built by m_82426_ at to, facing against
	 * the movement, is returned.
	 */
	public static BlockHitResult sweepBlock(Level level, Entity source, Vec3 from, Vec3 to, double radius) {
		// A negative radius is treated as zero.
		double safeRadius = Math.max(0.0, radius);
		Vec3 movement = to.m_82546_(from);
		BlockHitResult[] nearest = {
				BlockHitResult.m_82426_(to, opposite(movement), BlockPos.m_274446_(to))
		};
		double[] fraction = {Double.POSITIVE_INFINITY};
		blockShapes(
				level,
				source,
				new AABB(from, to).m_82400_(safeRadius + EPSILON),
				(pos, box) -> {
					double contact = sphereContactFraction(box, from, to, safeRadius);
					if (contact < fraction[0]) {
						fraction[0] = contact;
						Vec3 center = from.m_165921_(to, contact);
						nearest[0] = new BlockHitResult(
								center,
								contactFace(box, center, movement),
								pos,
								contact == 0.0);
					}
				});
		return nearest[0];
	}

	/**
	 * Same as the full sweep with every block box allowed.
	 */
	public static HitResult sweep(
			Level level,
			Entity source,
			Vec3 from,
			Vec3 to,
			Vec3 halfExtents,
			Predicate<Entity> canHit) {
		return sweep(level, source, from, to, halfExtents, canHit, box -> true);
	}

	/**
	 * Sweeps a box with the given half extents by growing each target box by those extents and
	 * testing the center path against it. Blocks filtered by canHitBlock are checked first, then
	 * entities from m_6249_ over the same bounds. The nearest contact by m_82557_ from from wins,
	 * and an entity must be nearer by more than EPSILON to replace a block, so ties go to the
	 * block.
	 */
	public static HitResult sweep(
			Level level,
			Entity source,
			Vec3 from,
			Vec3 to,
			Vec3 halfExtents,
			Predicate<Entity> canHit,
			Predicate<AABB> canHitBlock) {
		// Negative half extents are clamped to zero.
		Vec3 extents = new Vec3(
				Math.max(0.0, halfExtents.f_82479_),
				Math.max(0.0, halfExtents.f_82480_),
				Math.max(0.0, halfExtents.f_82481_));
		Vec3 movement = to.m_82546_(from);
		AABB bounds = new AABB(from, to).m_82377_(
				extents.f_82479_ + EPSILON,
				extents.f_82480_ + EPSILON,
				extents.f_82481_ + EPSILON);
		HitResult[] nearest = {
				BlockHitResult.m_82426_(to, opposite(movement), BlockPos.m_274446_(to))
		};
		double[] distance = {Double.POSITIVE_INFINITY};
		blockShapes(level, source, bounds, (pos, box) -> {
			if (!canHitBlock.test(box)) {
				return;
			}
			AABB expanded = box.m_82377_(extents.f_82479_, extents.f_82480_, extents.f_82481_);
			// A start inside the grown box counts as contact at from; otherwise m_82371_ gives the
			// contact along the path.
			Optional<Vec3> contact = boxContains(expanded, from) ? Optional.of(from) : expanded.m_82371_(from, to);
			if (contact.isPresent() && contact.get().m_82557_(from) < distance[0]) {
				distance[0] = contact.get().m_82557_(from);
				nearest[0] = new BlockHitResult(
						contact.get(),
						contactFace(box, contact.get(), movement),
						pos,
						boxContains(expanded, from));
			}
		});
		for (Entity target : level.m_6249_(source, bounds, canHit)) {
			AABB expanded = target.m_20191_().m_82377_(extents.f_82479_, extents.f_82480_, extents.f_82481_);
			Optional<Vec3> contact = boxContains(expanded, from) ? Optional.of(from) : expanded.m_82371_(from, to);
			if (contact.isPresent() && contact.get().m_82557_(from) < distance[0] - EPSILON) {
				distance[0] = contact.get().m_82557_(from);
				nearest[0] = new EntityHitResult(target, contact.get());
			}
		}
		return nearest[0];
	}

	/**
	 * Inclusive containment with EPSILON slack on every face.
	 */
	private static boolean boxContains(AABB box, Vec3 point) {
		return point.f_82479_ >= box.f_82288_ - EPSILON
				&& point.f_82479_ <= box.f_82291_ + EPSILON
				&& point.f_82480_ >= box.f_82289_ - EPSILON
				&& point.f_82480_ <= box.f_82292_ + EPSILON
				&& point.f_82481_ >= box.f_82290_ - EPSILON
				&& point.f_82481_ <= box.f_82293_ + EPSILON;
	}

	/**
	 * Face pointing back against the movement, used as the default hit face.
	 */
	private static Direction opposite(Vec3 movement) {
		return Direction.m_122366_(-movement.f_82479_, -movement.f_82480_, -movement.f_82481_);
	}

	/**
	 * The face comes from the direction between the point and its nearest point on the box. When
	 * the point lies on or inside the box that direction has zero length, so the face opposite the
	 * movement is used.
	 */
	private static Direction contactFace(AABB box, Vec3 point, Vec3 movement) {
		Vec3 closest = new Vec3(
				Mth.m_14008_(point.f_82479_, box.f_82288_, box.f_82291_),
				Mth.m_14008_(point.f_82480_, box.f_82289_, box.f_82292_),
				Mth.m_14008_(point.f_82481_, box.f_82290_, box.f_82293_));
		Vec3 normal = point.m_82546_(closest);
		return normal.m_82556_() > EPSILON
				? Direction.m_122366_(normal.f_82479_, normal.f_82480_, normal.f_82481_)
				: opposite(movement);
	}

	/**
	 * Visits block cells from one below to one above the bounds on each axis, with Y held between
	 * m_141937_ and m_151558_ minus one. Columns where m_46805_ is false at their bottom cell are
	 * skipped, as are empty states and shapes. The collision context uses source when one is
	 * given. Each shape box is moved to world coordinates and passed on if it meets bounds or its
	 * m_82399_ point lies inside.
	 */
	static void blockShapes(Level level, Entity source, AABB bounds, BiConsumer<BlockPos, AABB> consumer) {
		CollisionContext context = source == null
				? CollisionContext.m_82749_()
				: CollisionContext.m_82750_(source);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		int minY = Math.max(level.m_141937_(), Mth.m_14107_(bounds.f_82289_) - 1);
		int maxY = Math.min(level.m_151558_() - 1, Mth.m_14107_(bounds.f_82292_) + 1);
		for (int x = Mth.m_14107_(bounds.f_82288_) - 1; x <= Mth.m_14107_(bounds.f_82291_) + 1; x++) {
			for (int z = Mth.m_14107_(bounds.f_82290_) - 1; z <= Mth.m_14107_(bounds.f_82293_) + 1; z++) {
				cursor.m_122178_(x, minY, z);
				if (!level.m_46805_(cursor)) {
					continue;
				}
				for (int y = minY; y <= maxY; y++) {
					cursor.m_122178_(x, y, z);
					BlockState state = level.m_8055_(cursor);
					if (state.m_60795_()) {
						continue;
					}
					VoxelShape shape = state.m_60742_(level, cursor, context);
					if (shape.m_83281_()) {
						continue;
					}
					for (AABB box : shape.m_83299_()) {
						AABB worldBox = box.m_82386_(x, y, z);
						if (worldBox.m_82381_(bounds) || boxContains(bounds, worldBox.m_82399_())) {
							// The cursor is reused for every cell, so the consumer gets m_7949_ of
							// it instead of the cursor.
							consumer.accept(cursor.m_7949_(), worldBox);
						}
					}
				}
			}
		}
	}
}
