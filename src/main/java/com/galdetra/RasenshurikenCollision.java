/*
 * Collision geometry for a Rasenshuriken modelled as a core sphere plus a thin blade disc whose
 * axis is the flight direction, both scaled by a non-negative factor. intersects tests a
 * stationary shape. contact sweeps the shape from one point to another and bisects for the
 * earliest blade touch, falling back to the core's sphere contact from AbilityCollision. search
 * gives a broad-phase box for that sweep, and wall runs contact against each block shape inside it
 * to keep the nearest hit. The disc test clips the target box to the disc's slab, projects the
 * result onto the disc plane and checks its convex hull against the radius.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Contact geometry of Rasenshuriken: a core ball plus a thin disc perpendicular to its
 * flight direction.
 */
public final class RasenshurikenCollision {
    /**
     * Blade radius, blade half thickness along the axis and core radius, all multiplied by the
     * caller's scale.
     */
    public static final double BLADE_RADIUS = 1.322;
    public static final double BLADE_HALF_DEPTH = 0.02;
    public static final double CORE_RADIUS = 0.322;

    /**
     * Tolerance for degenerate vectors, plane clipping and hull orientation tests, and padding for
     * the search box.
     */
    private static final double EPSILON = 1.0E-9;

    private RasenshurikenCollision() { }

    /**
     * A negative scale is clamped to 0, shrinking both shapes to a point rather than inverting
     * them. Passing center as both sweep ends makes the disc test stationary.
     */
    public static boolean intersects(AABB target, Vec3 center, Vec3 direction, double scale) {
        double safeScale = Math.max(0.0, scale);
        return AbilityCollision.intersectsSphere(target, center, CORE_RADIUS * safeScale)
                || cylinderIntersects(target, center, center, normalized(direction),
                BLADE_RADIUS * safeScale, BLADE_HALF_DEPTH * safeScale);
    }

    public static Optional<Vec3> contact(AABB target, Vec3 from, Vec3 to, double scale) {
        return contact(target, from, to, to.m_82546_(from), scale);
    }

    /**
     * direction fixes the disc orientation independently of the path, so the blade keeps facing
     * its flight even if the tested path runs elsewhere; the overload without it uses to minus
     * from.
     */
    public static Optional<Vec3> contact(AABB target, Vec3 from, Vec3 to, Vec3 direction, double scale) {
        double safeScale = Math.max(0.0, scale);
        Vec3 axis = normalized(direction);
        Optional<Vec3> coreContact = AbilityCollision.sphereContact(target, from, to, CORE_RADIUS * safeScale);
        // When the whole swept disc misses, the core's answer, possibly empty, is the result.
        if (!cylinderIntersects(target, from, to, axis, BLADE_RADIUS * safeScale, BLADE_HALF_DEPTH * safeScale)) {
            return coreContact;
        }
        if (cylinderIntersects(target, from, from, axis, BLADE_RADIUS * safeScale, BLADE_HALF_DEPTH * safeScale)) {
            return Optional.of(from);
        }

        // Bisect the path for the earliest point at which the blade disc touches the target
        double low = 0.0;
        // The upper bound is the core contact's path fraction when there is one, so the answer
        // never lies past where the core touches; otherwise it is the whole path.
        double high = coreContact
                .map(contact -> fraction(from, to, contact))
                .orElse(1.0);
        // Sweeping to high touches while sweeping to low misses; if the blade does not touch
        // before the core fraction, low climbs toward high and the core fraction point is
        // returned. Thirty halvings shrink the interval to about 1e-9 of its start, and returning
        // high keeps the point on the touching side.
        for (int i = 0; i < 30; i++) {
            double middle = (low + high) * 0.5;
            Vec3 middlePoint = from.m_165921_(to, middle);
            if (cylinderIntersects(target, from, middlePoint, axis, BLADE_RADIUS * safeScale, BLADE_HALF_DEPTH * safeScale)) {
                high = middle;
            } else {
                low = middle;
            }
        }
        return Optional.of(from.m_165921_(to, high));
    }

    public static AABB search(Vec3 from, Vec3 to, double scale) {
        return search(from, to, to.m_82546_(from), scale);
    }

    /**
     * Each axis of the from-to box is padded by extent for that component of the unit direction
     * plus EPSILON, covering the disc's full reach.
     */
    public static AABB search(Vec3 from, Vec3 to, Vec3 direction, double scale) {
        Vec3 axis = normalized(direction);
        return new AABB(from, to).m_82377_(
                extent(axis.f_82479_, scale) + EPSILON,
                extent(axis.f_82480_, scale) + EPSILON,
                extent(axis.f_82481_, scale) + EPSILON);
    }

    /**
     * Example: horizontal flight (y component 0) gives 1.322 × scale; vertical flight (component
     * ±1) gives max(0.322, 0.02) = 0.322 × scale.
     */
    public static double verticalRadius(Vec3 direction, double scale) {
        return extent(normalized(direction).f_82480_, scale);
    }

    public static BlockHitResult wall(Level level, Entity source, Vec3 from, Vec3 to, double scale) {
        return wall(level, source, from, to, to.m_82546_(from), scale);
    }

    /**
     * face comes from the negated movement vector, so it points back toward from, and every result
     * reuses it. One-element arrays hold the best hit and distance because the lambda cannot
     * reassign locals. The hit built by m_82426_ at to stays when no shape yields a contact; the
     * last constructor argument is true when the stored distance to from is below EPSILON.
     */
    public static BlockHitResult wall(Level level, Entity source, Vec3 from, Vec3 to, Vec3 direction, double scale) {
        Vec3 movement = to.m_82546_(from);
        Direction face = Direction.m_122366_(-movement.f_82479_, -movement.f_82480_, -movement.f_82481_);
        final BlockHitResult[] nearest = {BlockHitResult.m_82426_(to, face, BlockPos.m_274446_(to))};
        final double[] distance = {Double.POSITIVE_INFINITY};
        AbilityCollision.blockShapes(level, source, search(from, to, direction, scale), (pos, shape) -> {
            Optional<Vec3> contact = contact(shape, from, to, direction, scale);
            if (contact.isPresent() && contact.get().m_82557_(from) < distance[0]) {
                distance[0] = contact.get().m_82557_(from);
                nearest[0] = new BlockHitResult(contact.get(), face, pos, distance[0] < EPSILON);
            }
        });
        return nearest[0];
    }

    /**
     * Reach of the disc along a world axis whose component in the unit flight axis is
     * axisComponent: blade radius times the sine of the angle plus half depth times its cosine,
     * never below the core radius. Example: component 0.6 gives 1.322 × 0.8 + 0.02 × 0.6 = 1.0696.
     */
    private static double extent(double axisComponent, double scale) {
        double safeScale = Math.max(0.0, scale);
        double blade = BLADE_RADIUS * Math.sqrt(Math.max(0.0, 1.0 - axisComponent * axisComponent))
                + BLADE_HALF_DEPTH * Math.abs(axisComponent);
        return safeScale * Math.max(CORE_RADIUS, blade);
    }

    private static Vec3 normalized(Vec3 direction) {
        // A near-zero direction falls back to +z so the orientation is always defined.
        return direction.m_82556_() > EPSILON ? direction.m_82541_() : new Vec3(0.0, 0.0, 1.0);
    }

    /**
     * Clamped 0 to 1 parameter of the point's projection onto the from-to segment; a degenerate
     * segment gives 0.
     */
    private static double fraction(Vec3 from, Vec3 to, Vec3 point) {
        double length = to.m_82557_(from);
        return length > EPSILON
                ? Math.max(0.0, Math.min(1.0, point.m_82546_(from).m_82526_(to.m_82546_(from)) / length))
                : 0.0;
    }

    private static boolean cylinderIntersects(AABB target, Vec3 from, Vec3 to, Vec3 axis,
                                              double radius, double halfDepth) {
        // reference and secondary form an orthonormal basis of the disc plane; world up is crossed
        // with the axis unless the axis's y component is 0.9 or more in magnitude, where world x
        // avoids a near-zero cross product.
        Vec3 reference = axis.m_82537_(Math.abs(axis.f_82480_) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0)).m_82541_();
        Vec3 secondary = axis.m_82537_(reference);
        Vec3[][] corners = new Vec3[2][8];
        List<Point> silhouette = new ArrayList<>(32);
        // The box is taken relative to the disc center at from and at to. Since it only translates
        // between them, the swept volume is the convex hull of both boxes, whose edges are the box
        // edges at each end plus the eight corner-to-corner edges added below.
        for (int time = 0; time < 2; time++) {
            Vec3 center = time == 0 ? from : to;
            for (int i = 0; i < 8; i++) {
                Vec3 relative = new Vec3((i & 1) == 0 ? target.f_82288_ : target.f_82291_,
                        (i & 2) == 0 ? target.f_82289_ : target.f_82292_,
                        (i & 4) == 0 ? target.f_82290_ : target.f_82293_).m_82546_(center);
                corners[time][i] = relative;
                if (Math.abs(relative.m_82526_(axis)) <= halfDepth + EPSILON) {
                    add(silhouette, relative, reference, secondary);
                }
            }
            for (int i = 0; i < 8; i++) {
                // Visits each of the twelve box edges once by pairing a corner with the neighbour
                // that sets one of its unset bits.
                for (int bit = 1; bit <= 4; bit <<= 1) {
                    if ((i & bit) == 0) {
                        clipEdge(silhouette, corners[time][i], corners[time][i | bit], axis, reference, secondary, halfDepth);
                    }
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            clipEdge(silhouette, corners[0][i], corners[1][i], axis, reference, secondary, halfDepth);
        }
        // The collected points are the vertices of the swept hull cut to the slab, projected onto
        // the disc plane; their hull touching the disc means contact.
        return touchesDisc(silhouette, radius);
    }

    private static void clipEdge(List<Point> silhouette, Vec3 first, Vec3 second, Vec3 axis,
                                 Vec3 reference, Vec3 secondary, double halfDepth) {
        double a = first.m_82526_(axis);
        double delta = second.m_82526_(axis) - a;
        // An edge parallel to the slab adds no crossing points; its endpoints are corners, already
        // handled above.
        if (Math.abs(delta) < EPSILON) {
            return;
        }
        for (double plane : new double[]{-halfDepth, halfDepth}) {
            double fraction = (plane - a) / delta;
            // Each slab plane crossed within the edge, allowing EPSILON slack and then clamping,
            // contributes its crossing point.
            if (fraction >= -EPSILON && fraction <= 1.0 + EPSILON) {
                add(silhouette, first.m_165921_(second, Math.max(0.0, Math.min(1.0, fraction))), reference, secondary);
            }
        }
    }

    private static void add(List<Point> silhouette, Vec3 relative, Vec3 reference, Vec3 secondary) {
        silhouette.add(new Point(relative.m_82526_(reference), relative.m_82526_(secondary)));
    }

    private static boolean touchesDisc(List<Point> silhouette, double radius) {
        // An empty silhouette means no part of the target lies within the slab, so there is no
        // contact.
        if (silhouette.isEmpty()) {
            return false;
        }
        // Sorting first lets duplicates be removed by comparing only neighbours.
        silhouette.sort(Comparator.comparingDouble(Point::x).thenComparingDouble(Point::y));
        List<Point> unique = new ArrayList<>(silhouette.size());
        for (Point point : silhouette) {
            if (unique.isEmpty() || distanceSqr(point, unique.get(unique.size() - 1)) > 1.0E-18) {
                unique.add(point);
            }
        }
        if (unique.size() == 1) {
            return distanceSqr(unique.get(0), new Point(0.0, 0.0)) <= radius * radius + EPSILON;
        }

        // Convex hull of the projected silhouette (monotone chain)
        List<Point> lower = new ArrayList<>(unique.size() * 2);
        for (Point point : unique) {
            // Popping on cross ≤ EPSILON drops collinear points and leaves a counter-clockwise
            // hull; the same list then continues with the upper chain.
            while (lower.size() >= 2 && cross(lower.get(lower.size() - 2), lower.get(lower.size() - 1), point) <= EPSILON) {
                lower.remove(lower.size() - 1);
            }
            lower.add(point);
        }
        int lowerSize = lower.size();
        for (int i = unique.size() - 2; i >= 0; i--) {
            Point point = unique.get(i);
            while (lower.size() > lowerSize && cross(lower.get(lower.size() - 2), lower.get(lower.size() - 1), point) <= EPSILON) {
                lower.remove(lower.size() - 1);
            }
            lower.add(point);
        }
        // The last point repeats the first and is dropped.
        lower.remove(lower.size() - 1);
        // Fewer than three hull points cannot enclose the center, so only the edge distance test
        // can succeed then.
        boolean inside = lower.size() >= 3;
        for (int i = 0; i < lower.size(); i++) {
            Point a = lower.get(i);
            Point b = lower.get((i + 1) % lower.size());
            // The center is outside when it lies clearly to the right of any counter-clockwise
            // edge.
            if (cross(a, b, new Point(0.0, 0.0)) < -EPSILON) {
                inside = false;
            }
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            double lengthSqr = dx * dx + dy * dy;
            // Clamping the projection of the center onto the edge gives the edge's closest point;
            // being within radius of it ends the search.
            double fraction = lengthSqr > EPSILON
                    ? Math.max(0.0, Math.min(1.0, -(a.x * dx + a.y * dy) / lengthSqr))
                    : 0.0;
            double x = a.x + dx * fraction;
            double y = a.y + dy * fraction;
            if (x * x + y * y <= radius * radius + EPSILON) {
                return true;
            }
        }
        // No edge came within radius, so contact holds only when the disc center lies inside the
        // hull.
        return inside;
    }

    private static double cross(Point a, Point b, Point c) {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    private static double distanceSqr(Point a, Point b) {
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }

    private record Point(double x, double y) { }
}
