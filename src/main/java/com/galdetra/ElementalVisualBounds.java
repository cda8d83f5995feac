/*
 * Holds the shape constants and geometry tests that keep elemental projectile visuals and their
 * hit checks in agreement. Radius helpers scale a visual size into world units, and the intersects
 * methods test an entity box against matching orb, stream, ring or wave shapes, with curved
 * streams built from AbilityCollision capsules.
 */
package com.galdetra;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Geometry shared by elemental projectile visuals and their collision tests. */
public final class ElementalVisualBounds {
    public static final double FIRE_ORB_RADIUS = 1.11;
    public static final double WATER_SPHERE_RADIUS = 1.04;
    public static final double FIRE_STREAM_NOZZLE = 0.11;
    public static final double FIRE_STREAM_EXPANSION = 0.86;
    public static final double WATER_WAVE_HALF_WIDTH = 1.3;
    public static final double WATER_WAVE_HALF_DEPTH = 1.17;
    public static final double WATER_WAVE_HEIGHT = 1.31;
    public static final double WATER_RING_WIDTH = 1.5;

    private ElementalVisualBounds() {
    }

    public static double fireOrbRadius(double size) {
        return Math.max(0.0, size) * FIRE_ORB_RADIUS;
    }

    public static double waterSphereRadius(double size) {
        return Math.max(0.0, size) * WATER_SPHERE_RADIUS;
    }

    /**
     * The radius grows linearly from 0.11×size at the nozzle to 0.97×size at full progress, with
     * progress clamped to 0–1. For example, size 1 at progress 0.5 gives 0.11 + 0.43 = 0.54.
     */
    public static double fireStreamRadius(double size, double progress) {
        return Math.max(0.0, size)
                * (FIRE_STREAM_NOZZLE + FIRE_STREAM_EXPANSION * Math.max(0.0, Math.min(1.0, progress)));
    }

    /** Resolves a launch center for the owner's look direction so the visual sits above the ground. */
    public static Vec3 liftAboveGround(Entity owner, Vec3 center, double radius) {
        return AbilityCollision.launchCenter(owner.m_9236_(), owner, center, owner.m_20154_(), radius);
    }

    /**
     * Splits the stream into 16 capsules, each using the radius at its far end, so each piece is
     * tested at its widest.
     */
    public static boolean intersectsFireStream(AABB box, Vec3 start, Vec3 end, double size) {
        for (int i = 0; i < 16; i++) {
            Vec3 a = start.m_165921_(end, i / 16.0);
            Vec3 b = start.m_165921_(end, (i + 1) / 16.0);
            if (AbilityCollision.intersectsCapsule(box, a, b, fireStreamRadius(size, (i + 1) / 16.0))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an offset from the stream start. It lies segment/18 of the way along the axis and is
     * pushed along the horizontal perpendicular by strand×size×fraction×0.35, so the strands fan
     * out toward the end. A small sine wobble that grows with fraction and moves with time is
     * added on top.
     */
    public static Vec3 acidStreamPoint(Vec3 axis, double size, int strand, int segment, double time) {
        double fraction = segment / 18.0;
        Vec3 side = axis.m_82541_().m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        return axis.m_82490_(fraction)
                .m_82549_(side.m_82490_(strand * size * fraction * 0.35))
                .m_82520_(0.0, Math.sin(time * 0.3 - segment * 0.6 + strand) * 0.04 * fraction, 0.0);
    }

    public static double acidStreamRadius(double size, double fraction) {
        return 0.08 + size * fraction * 0.3;
    }

    /**
     * Rebuilds five strands (−2 to 2) of 18 segments each, chaining every capsule from the
     * previous point. time must match the drawing time, or the hits drift from the visual.
     */
    public static boolean intersectsAcidStream(AABB box, Vec3 start, Vec3 end, double size, double time) {
        Vec3 axis = end.m_82546_(start);
        for (int strand = -2; strand <= 2; strand++) {
            Vec3 previous = start;
            for (int segment = 1; segment <= 18; segment++) {
                Vec3 point = start.m_82549_(acidStreamPoint(axis, size, strand, segment, time));
                if (AbilityCollision.intersectsCapsule(box, previous, point,
                        acidStreamRadius(size, segment / 18.0))) {
                    return true;
                }
                previous = point;
            }
        }
        return false;
    }

    /**
     * Rejects boxes with no overlap in Y, then clamps the center into the box's XZ footprint to
     * find the nearest point and compares its distance with the radius.
     */
    public static boolean intersectsCylinder(AABB box, Vec3 center, double radius, double halfHeight) {
        if (box.f_82292_ < center.f_82480_ - halfHeight || box.f_82289_ > center.f_82480_ + halfHeight) {
            return false;
        }
        double nearestX = Math.max(box.f_82288_, Math.min(box.f_82291_, center.f_82479_)) - center.f_82479_;
        double nearestZ = Math.max(box.f_82290_, Math.min(box.f_82293_, center.f_82481_)) - center.f_82481_;
        return nearestX * nearestX + nearestZ * nearestZ <= radius * radius;
    }

    /**
     * For example, size 6 gives 1 − 1.5/6 = 0.75; sizes of 1.5 or less give 0, and the 0.001 floor
     * avoids dividing by zero.
     */
    public static double waterRingInnerFraction(double size) {
        return Math.max(0.0, 1.0 - WATER_RING_WIDTH / Math.max(0.001, size));
    }

    public static AABB waterRingSearch(Vec3 center, double radius) {
        return new AABB(center.m_82520_(-radius, -radius * 0.04, -radius),
                center.m_82520_(radius, radius * 0.19, radius));
    }

    /**
     * The search box limits height to between 0.04r below and 0.19r above the center, and the last
     * step rejects boxes whose farthest XZ corner still lies inside the hole; radius 4 leaves a
     * hole of 2.5.
     */
    public static boolean intersectsWaterRing(AABB box, Vec3 center, double radius) {
        if (!box.m_82381_(waterRingSearch(center, radius))
                || !intersectsCylinder(box, center, radius, radius * 0.19)) {
            return false;
        }
        double holeRadius = Math.max(0.0, radius - WATER_RING_WIDTH);
        double farX = Math.max(Math.abs(box.f_82288_ - center.f_82479_), Math.abs(box.f_82291_ - center.f_82479_));
        double farZ = Math.max(Math.abs(box.f_82290_ - center.f_82481_), Math.abs(box.f_82293_ - center.f_82481_));
        return farX * farX + farZ * farZ >= holeRadius * holeRadius;
    }

    /**
     * Falls back to +Z when the direction is nearly vertical, so the normalize call never gets a
     * zero vector.
     */
    private static Vec3 waveForward(Vec3 direction) {
        Vec3 flattened = direction.m_82542_(1.0, 0.0, 1.0);
        if (flattened.m_82556_() < 0.00000001) {
            flattened = new Vec3(0.0, 0.0, 1.0);
        }
        return flattened.m_82541_();
    }

    /**
     * The half-extents are those of the wave's rotated footprint projected onto X and Z, so the
     * box encloses the wave for any heading.
     */
    public static AABB waterWaveSearch(Vec3 center, Vec3 direction, double length) {
        Vec3 forward = waveForward(direction);
        Vec3 side = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        double extentX = (Math.abs(side.f_82479_) * WATER_WAVE_HALF_WIDTH
                + Math.abs(forward.f_82479_) * WATER_WAVE_HALF_DEPTH) * length;
        double extentZ = (Math.abs(side.f_82481_) * WATER_WAVE_HALF_WIDTH
                + Math.abs(forward.f_82481_) * WATER_WAVE_HALF_DEPTH) * length;
        return new AABB(center.m_82520_(-extentX, -0.01 * length, -extentZ),
                center.m_82520_(extentX, WATER_WAVE_HEIGHT * length, extentZ));
    }

    /**
     * Tests overlap along the wave's side and forward axes, widening each limit by the box's
     * half-extents projected onto that axis; height is checked only by the search box.
     */
    public static boolean intersectsWaterWave(AABB box, Vec3 center, Vec3 direction, double length) {
        if (!box.m_82381_(waterWaveSearch(center, direction, length))) {
            return false;
        }
        Vec3 forward = waveForward(direction);
        Vec3 side = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        Vec3 delta = box.m_82399_().m_82546_(center);
        double halfWidth = box.m_82362_() / 2.0;
        double halfDepth = box.m_82385_() / 2.0;
        return Math.abs(delta.m_82526_(side)) <= WATER_WAVE_HALF_WIDTH * length
                + Math.abs(side.f_82479_) * halfWidth + Math.abs(side.f_82481_) * halfDepth
                && Math.abs(delta.m_82526_(forward)) <= WATER_WAVE_HALF_DEPTH * length
                + Math.abs(forward.f_82479_) * halfWidth + Math.abs(forward.f_82481_) * halfDepth;
    }
}
