/*
 * Fixes the golden and silver wheel sizes and forwards the beam sweep and contact tests to
 * AbilityCollision, so the preview, the hit test and the projectile bounds share one geometry.
 */
package com.galdetra;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class TenseiganTechniqueGeometry {
    public static final double GOLDEN_RANGE = 56.0;
    public static final double GOLDEN_RADIUS = 0.55;
    public static final double SILVER_RADIUS = 1.8;
    public static final double SILVER_HALF_LENGTH = 1.4;

    private TenseiganTechniqueGeometry() {}

    /**
     * TenseiganEvents takes the hit location as the beam end and treats a MISS as an open path.
     */
    public static BlockHitResult goldenWall(Level level, Entity caster, Vec3 from, Vec3 to, double radius) {
        return AbilityCollision.sweepBlock(level, caster, from, to, radius);
    }

    public static Optional<Vec3> goldenContact(AABB target, Vec3 from, Vec3 to, double radius) {
        return AbilityCollision.sphereContact(target, from, to, radius);
    }

    /**
     * The local box is 3.6 across its first two axes and 2.8 along the third.
     */
    public static AABB silverLocalBounds() {
        return new AABB(-SILVER_RADIUS, -SILVER_RADIUS, -SILVER_HALF_LENGTH,
                SILVER_RADIUS, SILVER_RADIUS, SILVER_HALF_LENGTH);
    }

    /**
     * Half of each size of the box oriented toward the direction, for world-space extents.
     */
    public static Vec3 silverHalfExtents(Vec3 direction) {
        AABB bounds = ProjectileVisualBounds.orient(silverLocalBounds(), direction);
        return new Vec3(bounds.m_82362_() * 0.5, bounds.m_82376_() * 0.5,
                bounds.m_82385_() * 0.5);
    }
}
