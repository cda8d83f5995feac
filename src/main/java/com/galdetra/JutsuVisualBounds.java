/*
 * Computes the size and collision envelope of every non-beam projectile shape. Each shape is a
 * sphere of some radius plus an optional nose ahead of the centre and a tail behind it. Clearance,
 * search box, entity contact and wall hits are all built from those three lengths. Every query
 * sends the three rasenshuriken shapes to RasenshurikenCollision instead. Contact and wall tests
 * first check the capsule from tail to nose at the start point, then sweep a sphere at the nose
 * from start to end, and shift any hit back by the nose offset so callers get the projectile's
 * centre.
 */
package com.galdetra;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** One source of truth for every visible projectile shape and its collision envelope. */
public final class JutsuVisualBounds {
    /**
     * Shared by the rasenshuriken radius case and the fire orb tail length, so changing it moves
     * both.
     */
    public static final double RASENSHURIKEN_RADIUS = 1.322D;
    public static final double CHAKRA_CORE_RADIUS = 0.46D;
    public static final float VORTEX_UNSCALED_RADIUS = 0.992F;
    public static final float VORTEX_UNSCALED_HALF_HEIGHT = 1.025F;
    private JutsuVisualBounds() {}

    /** Radius from the centre, scaled by the projectile size. */
    public static double projectileRadius(JutsuVisuals.Shape shape, double size) {
        // A negative size is clamped to zero, so every returned radius is zero or more.
        double scale = Math.max(0, size);
        // Fire orb and water sphere take their radius from ElementalVisualBounds, so the switch
        // below is never consulted for them.
        if (shape == JutsuVisuals.Shape.FIRE_ORB) return ElementalVisualBounds.fireOrbRadius(scale);
        if (shape == JutsuVisuals.Shape.WATER_SPHERE) return ElementalVisualBounds.waterSphereRadius(scale);
        double radius = switch (shape) {
            case SHURIKEN, SLASH -> 1.0D;
            case ORB, RASENGAN -> 0.46D;
            case SCORCH_HALO, SCORCH_HALO_BURST -> 1.63D;
            case WEB, WEB_NET -> 1.01D;
            case WIND_NET -> 1.43D;
            case WIND_BLADE -> 1.01D;
            case WIND_GUST -> 0.91D;
            case WIND_CLAW -> 0.77D;
            case RASENSHURIKEN, LAVA_RASENSHURIKEN, BEAST_RASENSHURIKEN -> RASENSHURIKEN_RADIUS;
            case FIRE_ORB -> 1.35D; case WATER_SPHERE -> 1.04D;
            case FIRE_DRAGON_BULLET, WATER_DRAGON_BULLET, LIGHTNING_DRAGON_BULLET, WIND_DRAGON_BULLET, EARTH_DRAGON -> 0.855D;
            case CRYSTAL -> 1.35D; case WAVE, WATER_WAVE -> 1.17D; case WATER_SHARK -> 0.75D;
            case NEEDLE -> 0.13D;
            case BLACK_ROD -> 0.055D;
            case KAGUYA_ASH_BONE -> 0.12D;
            case KAGUYA_VACUUM_FIST -> 0.43D;
            case KAGUYA_HAIR_NEEDLE -> 0.035D;
            case KAGUYA_TRUTH_SPHERE -> 1.0D;
            case ASURA_MISSILE -> 0.3D; case ASURA_FIST -> 0.35D;
            case INDRA_ARROW, LIGHTNING_ARROW -> 0.5D;
            case IRON_SAND_NEEDLES -> 0.29D; case IRON_SAND_ASSAULT -> 0.85D; case IRON_SAND_HAIL -> 0.4D;
            case BUBBLE, OIL_BULLET -> 1.24D; case TAILED_BEAST_BOMB -> 0.5D;
            case DRAGON, BEAST, FIRE_DRAGON -> 0.78D; case BEE, YANG_BOMB_BEE -> 0.96D; case VORTEX -> 1.0D;
            case VINE, SHIELD, SEAL -> 1.025D; case PETALS -> 0.94D; case ICE_PETALS -> 0.96D;
            case GOLD_ARROW -> 0.22D;
            case YANG_BULLET -> 0.12D; case YANG_DAGGER -> 0.23D; case YANG_STING -> 0.15D;
            case CLAY_BOMB -> 1.75D; case CLAY_DRAGON -> 2.34D; case EARTH_BOULDER -> 0.96D;
            case INK_BEAST -> 0.7D;
            default -> 0.46D;
        };
        // For example WIND_NET at size 2 gives 2 * 1.43 = 2.86, and an unlisted shape at size 1
        // gives 0.46.
        return scale * radius;
    }

    /**
     * Nose length past the sphere: the scaled tip distance minus the scaled radius, floored at
     * zero. NEEDLE at size 1 gives 1.201 - 0.13 = 1.071; shapes with no listed tip give max(0,
     * -radius) = 0.
     */
    private static double front(JutsuVisuals.Shape shape, double size) {
        return Math.max(0, size * switch (shape) {
            case FIRE_DRAGON_BULLET, WATER_DRAGON_BULLET, LIGHTNING_DRAGON_BULLET, WIND_DRAGON_BULLET, EARTH_DRAGON -> 1.17D;
            case WATER_SHARK -> 0.95D;
            case NEEDLE -> 1.201D;
            case BLACK_ROD -> 0.921D;
            case KAGUYA_ASH_BONE -> 1.1D;
            case KAGUYA_VACUUM_FIST -> 0.6D;
            case KAGUYA_HAIR_NEEDLE -> 0.7D;
            case ASURA_MISSILE -> 0.57D; case ASURA_FIST -> 0.58D;
            case INDRA_ARROW -> 1.4D; case LIGHTNING_ARROW -> 1.8D;
            case IRON_SAND_NEEDLES -> 0.75D; case IRON_SAND_ASSAULT -> 1.7D;
            case DRAGON, BEAST, FIRE_DRAGON -> 1.3D;
            case GOLD_ARROW -> 1.153D; case YANG_BULLET -> 0.481D;
            case YANG_DAGGER -> 0.802D; case YANG_STING -> 0.901D;
            case CLAY_DRAGON -> 2.06D;
            case INK_BEAST -> 1.2D;
            default -> 0.0D;
        } - projectileRadius(shape, size));
    }

    /**
     * Tail length behind the sphere, built like front. A dragon bullet at size 1 gives 5.04 -
     * 0.855 = 4.185.
     */
    private static double back(JutsuVisuals.Shape shape, double size) {
        return Math.max(0, size * switch (shape) {
            case FIRE_DRAGON_BULLET, WATER_DRAGON_BULLET, LIGHTNING_DRAGON_BULLET, WIND_DRAGON_BULLET, EARTH_DRAGON -> 5.04D;
            case WATER_SHARK -> 1.6D;
            case NEEDLE -> 0.48D;
            case BLACK_ROD -> 0.7D;
            case KAGUYA_ASH_BONE, KAGUYA_VACUUM_FIST -> 1.0D;
            case KAGUYA_HAIR_NEEDLE -> 0.7D;
            case ASURA_MISSILE -> 0.65D; case ASURA_FIST -> 0.55D;
            case INDRA_ARROW -> 1.4D; case LIGHTNING_ARROW -> 2.05D;
            case IRON_SAND_ASSAULT -> 0.8D;
            case DRAGON, FIRE_DRAGON -> 1.7D; case BEAST -> 0.6D;
            case GOLD_ARROW -> 1.4D; case YANG_BULLET -> 0.42D;
            case YANG_DAGGER -> 0.56D; case YANG_STING -> 0.36D;
            case CLAY_DRAGON -> 2.84D;
            case INK_BEAST -> 1.2D;
            case FIRE_ORB -> RASENSHURIKEN_RADIUS;
            default -> 0.0D;
        } - projectileRadius(shape, size));
    }

    /**
     * How far the shape reaches below its centre. Moving down (negative y), the nose points
     * downward and adds -y * front; moving up, the tail hangs below and adds y * back. Straight
     * down, a size-1 NEEDLE gives 0.13 + 1.071 = 1.201; level flight adds nothing.
     */
    public static double projectileClearance(JutsuVisuals.Shape shape, Vec3 direction, double size) {
        if (isRasenshuriken(shape)) return RasenshurikenCollision.verticalRadius(direction, size);
        Vec3 normalized = direction.m_82541_();
        return projectileRadius(shape, size) + Math.max(0,
                Math.max(-normalized.f_82480_ * front(shape, size), normalized.f_82480_ * back(shape, size)));
    }

    /** Search box around the swept projectile, including its nose and tail. */
    public static AABB projectileSearch(JutsuVisuals.Shape shape, Vec3 from, Vec3 to, double size) {
        // Stretches the segment back by the tail and forward by the nose, then grows the box by
        // the radius on every side.
        if (isRasenshuriken(shape)) return RasenshurikenCollision.search(from, to, size);
        Vec3 axis = to.m_82546_(from).m_82541_();
        return new AABB(from.m_82546_(axis.m_82490_(back(shape, size))),
                to.m_82549_(axis.m_82490_(front(shape, size)))).m_82400_(projectileRadius(shape, size));
    }

    public static Optional<Vec3> projectileContact(AABB target, JutsuVisuals.Shape shape,
            Vec3 from, Vec3 to, double size) {
        if (isRasenshuriken(shape)) return RasenshurikenCollision.contact(target, from, to, size);
        double radius = projectileRadius(shape, size);
        Vec3 axis = to.m_82546_(from).m_82541_();
        // Offset from the centre to the nose, along the unit travel direction.
        Vec3 center = axis.m_82490_(front(shape, size));
        // A target already overlapping the body at the start counts as hit at the starting centre,
        // before any travel.
        if (AbilityCollision.intersectsCapsule(target, from.m_82546_(axis.m_82490_(back(shape, size))),
                from.m_82549_(center), radius)) return Optional.of(from);
        // The swept sphere runs at the nose, so the hit point is moved back by the nose offset to
        // give the centre position at impact.
        return AbilityCollision.sphereContact(target, from.m_82549_(center), to.m_82549_(center), radius)
                .map(hit -> hit.m_82546_(center));
    }

    /**
     * Uses the same two phases as projectileContact, but against blocks, ignoring the owner.
     */
    public static BlockHitResult projectileWall(Level level, Entity owner, JutsuVisuals.Shape shape,
            Vec3 from, Vec3 to, double size) {
        if (isRasenshuriken(shape)) return RasenshurikenCollision.wall(level, owner, from, to, size);
        double radius = projectileRadius(shape, size);
        Vec3 axis = to.m_82546_(from).m_82541_();
        Vec3 center = axis.m_82490_(front(shape, size));
        BlockHitResult startHit = AbilityCollision.sweepBlock(level, owner,
                from.m_82546_(axis.m_82490_(back(shape, size))), from.m_82549_(center), radius);
        // A block inside the starting body is reported at the start point, keeping the block, face
        // and inside flag.
        if (startHit.m_6662_() == HitResult.Type.BLOCK) return new BlockHitResult(from,
                startHit.m_82434_(), startHit.m_82425_(), startHit.m_82436_());
        BlockHitResult travelHit = AbilityCollision.sweepBlock(level, owner, from.m_82549_(center),
                to.m_82549_(center), radius);
        // On a miss the result is a miss at the end point; on a hit the location is shifted back
        // from the nose to the centre.
        return travelHit.m_6662_() == HitResult.Type.MISS
                ? BlockHitResult.m_82426_(to, travelHit.m_82434_(), BlockPos.m_274446_(to))
                : new BlockHitResult(travelHit.m_82450_().m_82546_(center),
                        travelHit.m_82434_(), travelHit.m_82425_(), travelHit.m_82436_());
    }

    public static boolean isRasenshuriken(JutsuVisuals.Shape shape) {
        return shape == JutsuVisuals.Shape.RASENSHURIKEN
                || shape == JutsuVisuals.Shape.LAVA_RASENSHURIKEN
                || shape == JutsuVisuals.Shape.BEAST_RASENSHURIKEN;
    }

    /**
     * Lightning and asura cannon use fixed radii that ignore the packet size; silk thread never
     * drops below 0.018; other beams use the packet size, floored at zero.
     */
    public static double beamRadius(JutsuVisuals.Shape shape, double packetSize) {
        return switch (shape) {
            case LIGHTNING -> 0.235D;
            case ASURA_CANNON -> 0.13D;
            case SILK_THREAD -> Math.max(0.018D, packetSize);
            default -> Math.max(0, packetSize);
        };
    }
}
