/*
 * Keeps, for each server level, a set of hollow 25-block cubes, each owned by one living caster,
 * and makes their walls a barrier. cast() validates and registers a cube. sweep() and first() find
 * the earliest wall contact of a moving box, and collide(), hit(), blocks(), separates() and
 * allowsTeleport() build on that. The event handlers use these checks to stop movement, attacks,
 * projectiles, explosions and dimension travel across walls. Cubes leave the shared map on expiry,
 * owner loss, logout, death, chunk unload or level unload, and are redrawn every fourth tick.
 */
package com.galdetra;

import com.galdetra.client.JutsuEffectRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class GreenPerfectCube {
    public static final double SIDE = 25.0;
    private static final double EPS = 1.0E-7;
    private static final Direction.Axis[] AXES = Direction.Axis.values();
    /**
     * The outer map holds its levels weakly, and the inner map is keyed by caster UUID, so each
     * caster owns at most one cube. tick() removes an emptied inner map, which lets hasCubes() act
     * as the cheap first gate.
     */
    private static final Map<ServerLevel, Map<UUID, Cube>> ACTIVE = new WeakHashMap<>();

    private record Cube(LivingEntity owner, AABB bounds, long expires) {}

    // Time as the swept span's fraction, so the nearest hit orders across shells.
    private record Contact(double time, Direction.Axis axis) {}

    private GreenPerfectCube() {}

    /**
     * Centred on the feet horizontally, with the floor 0.0625 below them: feet at (0, 64, 0) give
     * x and z from -12.5 to 12.5 and y from 63.9375 to 88.9375.
     */
    static AABB bounds(final Vec3 feet) {
        final var floor = feet.f_82480_ - 0.0625;
        return new AABB(
                feet.f_82479_ - SIDE * 0.5, floor, feet.f_82481_ - SIDE * 0.5,
                feet.f_82479_ + SIDE * 0.5, floor + SIDE, feet.f_82481_ + SIDE * 0.5);
    }

    /**
     * Refuses a cube that leaves build height or the world border or covers an unloaded area, one
     * that would be the caster's second, or one whose walls would cut a living entity. Each
     * refusal is reported through GreenRinneganEvents.fail(). On success the cube gets its expiry
     * time and is drawn at once.
     */
    public static boolean cast(final LivingEntity caster) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        final var bounds = bounds(caster.m_20182_());
        final var border = level.m_6857_();
        if (bounds.f_82289_ < level.m_141937_() || bounds.f_82292_ > level.m_151558_()
                || bounds.f_82288_ < border.m_61955_() || bounds.f_82291_ > border.m_61957_()
                || bounds.f_82290_ < border.m_61956_() || bounds.f_82293_ > border.m_61958_()
                || !level.m_46832_(
                BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_),
                BlockPos.m_274561_(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_))) {
            return GreenRinneganEvents.fail(caster, "cube_space");
        }
        final var active = ACTIVE.computeIfAbsent(level, ignored -> new HashMap<>());
        // Growing the new bounds by EPS makes a cube that merely shares a face with another count
        // as occupied.
        if (active.containsKey(caster.m_20148_())
                || active.values().stream().anyMatch(cube -> cube.bounds.m_82381_(bounds.m_82400_(EPS)))) {
            return GreenRinneganEvents.fail(caster, "cube_occupied");
        }
        // No living entity, the caster included, may be cut by the new walls.
        if (straddles(bounds, caster.m_20191_())
                || !level.m_6249_(caster, bounds, entity -> entity.m_6084_() && straddles(bounds, entity.m_20191_()))
                        .isEmpty()) {
            return GreenRinneganEvents.fail(caster, "cube_space");
        }
        final var cube = new Cube(caster, bounds, level.m_46467_()
                + GreenRinneganBalance.cubeDurationTicks());
        active.put(caster.m_20148_(), cube);
        show(cube);
        return true;
    }

    /**
     * True only for a box that overlaps the cube yet reaches more than EPS past some face, that
     * is, one partly inside and partly outside.
     */
    private static boolean straddles(final AABB bounds, final AABB entity) {
        return bounds.m_82381_(entity)
                && (entity.f_82288_ < bounds.f_82288_ - EPS || entity.f_82291_ > bounds.f_82291_ + EPS
                        || entity.f_82289_ < bounds.f_82289_ - EPS || entity.f_82292_ > bounds.f_82292_ + EPS
                        || entity.f_82290_ < bounds.f_82290_ - EPS || entity.f_82293_ > bounds.f_82293_ + EPS);
    }

    /**
     * Growing the volume by twice EPS makes a box lying flush against a wall, from either side,
     * count as crossing it.
     */
    public static boolean intersectsShell(final ServerLevel level, final AABB volume) {
        final var active = ACTIVE.get(level);
        return active != null && active.values().stream()
                .anyMatch(cube -> straddles(cube.bounds, volume.m_82400_(2.0 * EPS)));
    }

    public static boolean hasCubes(final ServerLevel level) {
        final var active = ACTIVE.get(level);
        return active != null && !active.isEmpty();
    }

    /**
     * Treats both faces on every axis as walls, so a box is stopped whether it is leaving the cube
     * or entering it. On each moving axis, the leading face reaches a plane at time (plane -
     * leading) / movement. For example, a box spanning x 0..0.6 and moving +1 reaches plane 1.0 at
     * 0.4. A contact counts only within 0..1, only if it is earlier than nearest, and only if the
     * box still overlaps the wall on the other two axes at that time.
     */
    private static Contact sweep(final AABB shell, final AABB entity, final Vec3 motion,
            Contact nearest) {
        if (!shell.m_82400_(EPS).m_82381_(entity.m_82369_(motion).m_82400_(EPS))) {
            return nearest;
        }
        for (final var axis : AXES) {
            final var movement = motion.m_82507_(axis);
            if (Math.abs(movement) < EPS) {
                continue;
            }
            final var leading = movement > 0.0 ? entity.m_82374_(axis) : entity.m_82340_(axis);
            for (var side = 0; side < 2; side++) {
                final var plane = side == 0 ? shell.m_82340_(axis) : shell.m_82374_(axis);
                var time = (plane - leading) / movement;
                // A box already straddling a plane gets a negative time. If the plane is still
                // ahead of the box's centre in the direction of travel, the contact is set to 0 so
                // the box cannot push further through, while moving back out stays free.
                if (time < 0.0 && entity.m_82340_(axis) < plane && plane < entity.m_82374_(axis)
                        && (plane - (entity.m_82340_(axis) + entity.m_82374_(axis)) * 0.5) * movement >= 0.0) {
                    time = 0.0;
                }
                if (time < -EPS || time > 1.0 + EPS || nearest != null && time >= nearest.time) {
                    continue;
                }
                var inside = true;
                for (final var other : AXES) {
                    if (other == axis) {
                        continue;
                    }
                    final var offset = time * motion.m_82507_(other);
                    if (entity.m_82374_(other) + offset < shell.m_82340_(other) - EPS
                            || entity.m_82340_(other) + offset > shell.m_82374_(other) + EPS) {
                        inside = false;
                        break;
                    }
                }
                if (inside) {
                    nearest = new Contact(Math.max(0.0, Math.min(1.0, time)), axis);
                }
            }
        }
        return nearest;
    }

    private static Contact first(final ServerLevel level, final AABB entity, final Vec3 motion) {
        final var active = ACTIVE.get(level);
        Contact nearest = null;
        if (active != null) {
            for (final var cube : active.values()) {
                nearest = sweep(cube.bounds, entity, motion, nearest);
            }
        }
        return nearest;
    }

    /**
     * Sweeps a box of the given radius from from to to and returns the point at the contact
     * fraction, or null. A contact at 0.25 on a segment from x 0 to x 8 returns x 2.
     */
    static Vec3 hit(final ServerLevel level, final Vec3 from, final Vec3 to, final double radius) {
        if (!hasCubes(level)) {
            return null;
        }
        final var contact = first(level, new AABB(from, from).m_82400_(radius), to.m_82546_(from));
        return contact == null ? null : from.m_165921_(to, contact.time);
    }

    public static boolean blocks(final ServerLevel level, final Vec3 from, final Vec3 to) {
        return hit(level, from, to, 0.0) != null;
    }

    /**
     * Entities in different levels count as separated when either one overlaps a cube in its own
     * level. In the same level, they are separated when the segment between their box centres
     * crosses a wall.
     */
    public static boolean separates(final Entity first, final Entity second) {
        if (first == null || second == null || first == second
                || !(second.m_9236_() instanceof ServerLevel secondLevel)
                || !(first.m_9236_() instanceof ServerLevel firstLevel)) {
            return false;
        }
        if (firstLevel != secondLevel) {
            return overlaps(firstLevel, first.m_20191_()) || overlaps(secondLevel, second.m_20191_());
        }
        return hasCubes(secondLevel)
                && blocks(secondLevel, first.m_20191_().m_82399_(), second.m_20191_().m_82399_());
    }

    // The entity's box grown to cover all of its passengers.
    private static AABB fullBody(final Entity entity) {
        var body = entity.m_20191_();
        if (entity.m_20160_()) {
            for (final var rider : entity.m_146897_()) {
                body = body.m_82367_(rider.m_20191_());
            }
        }
        return body;
    }

    /**
     * Slides the motion along the walls in up to three passes. Each pass sweeps the body from
     * where the last pass left it, stops just short of the contact, zeroes the motion on the
     * contact axis and retries the rest. For example, motion (1, 0, 1) meeting an x wall at 0.4
     * moves about (0.4, 0, 0.4) and carries (0, 0, 0.6) into the next pass. Any motion left after
     * the third pass is dropped. On the client, the cube bounds come from JutsuEffectRenderer.
     */
    public static Vec3 collide(final Entity entity, final Vec3 requested) {
        final ServerLevel level = entity.m_9236_() instanceof ServerLevel server ? server : null;
        List<AABB> viewerCubes = List.of();
        if (level == null) {
            viewerCubes = JutsuEffectRenderer.localCubeBounds(entity);
            if (viewerCubes.isEmpty()) {
                return requested;
            }
        } else if (!hasCubes(level)) {
            return requested;
        }
        var body = fullBody(entity);
        var result = Vec3.f_82478_;
        var motion = requested;
        for (var pass = 0; pass < 3; pass++) {
            final var swept = body.m_82383_(result);
            Contact nearest = null;
            if (level != null) {
                nearest = first(level, swept, motion);
            } else {
                for (final var bounds : viewerCubes) {
                    nearest = sweep(bounds, swept, motion, nearest);
                }
            }
            if (nearest == null || nearest.time >= 1.0) {
                return result.m_82549_(motion);
            }
            // This distance is never zero, because sweep() skips axes moving less than EPS; EPS
            // divided by it stops the body EPS short along the contact axis.
            final var distance = Math.abs(motion.m_82507_(nearest.axis));
            final var allowed = motion.m_82490_(Math.max(0.0, nearest.time - EPS / distance));
            result = result.m_82549_(allowed);
            motion = motion.m_82546_(allowed).m_193103_(nearest.axis, 0.0);
        }
        return result;
    }

    static boolean overlaps(final ServerLevel level, final AABB body) {
        final var active = ACTIVE.get(level);
        return active != null && active.values().stream().anyMatch(cube -> cube.bounds.m_82381_(body));
    }

    static boolean enclosed(final Entity entity) {
        return entity.m_9236_() instanceof ServerLevel level
                && hasCubes(level) && overlaps(level, fullBody(entity));
    }

    /**
     * Refuses the teleport when the entity returned by FullCounter.attackSource() is separated
     * from the entity. Across levels, the body must touch no cube at the origin or at the
     * destination. Within one level, the body is swept along the straight path and refused if more
     * than EPS of travel on the contact axis remains after the contact. For example, moving 10
     * along x and meeting a wall at 0.5 leaves 5, so the teleport is refused.
     */
    public static boolean allowsTeleport(final Entity entity, final ServerLevel destinationLevel, final Vec3 destination) {
        if (!(entity.m_9236_() instanceof ServerLevel originLevel)) {
            return true;
        }
        if (!hasCubes(originLevel) && !hasCubes(destinationLevel)) {
            return true;
        }
        if (separates(FullCounter.attackSource(), entity)) {
            return false;
        }
        final var body = fullBody(entity);
        final var movement = destination.m_82546_(entity.m_20182_());
        if (originLevel != destinationLevel) {
            return !overlaps(originLevel, body) && !overlaps(destinationLevel, body.m_82383_(movement));
        }
        final var contact = first(originLevel, body, movement);
        return contact == null || (1.0 - contact.time) * Math.abs(movement.m_82507_(contact.axis)) <= EPS;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void leaving(final EntityTravelToDimensionEvent event) {
        // An entity whose body, riders included, overlaps any cube cannot change dimension.
        if (enclosed(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(final AttackEntityEvent event) {
        if (separates(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void remoteProjectile(final EntityJoinLevelEvent event) {
        // Only fresh spawns are checked, not entities loaded from disk, so a projectile cannot be
        // created on the far side of a wall from its owner.
        if (event.loadedFromDisk()
                || !(event.getLevel() instanceof ServerLevel level) || !hasCubes(level)) {
            return;
        }
        if (event.getEntity() instanceof Projectile projectile
                && separates(projectile.m_19749_(), projectile)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosion(final ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !hasCubes(level)) {
            return;
        }
        final var center = event.getExplosion().getPosition();
        // An entity or block is removed from the blast when the straight line from the blast
        // centre to its centre crosses a wall.
        event.getAffectedEntities().removeIf(entity -> blocks(level, center, entity.m_20191_().m_82399_()));
        event.getAffectedBlocks().removeIf(position -> blocks(level, center, Vec3.m_82512_(position)));
    }

    /**
     * Called from tick() every fourth game tick and keyed by the owner's entity id.
     */
    private static void show(final Cube cube) {
        final var center = cube.bounds.m_82399_();
        JutsuVisuals.refresh(cube.owner, JutsuVisuals.Shape.PERFECT_CUBE, center, center,
                0x38ED80, 1.0, 5, cube.owner.m_19879_());
    }

    @SubscribeEvent
    public static void tick(final TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        final var active = ACTIVE.get(level);
        if (active == null) {
            return;
        }
        final var now = level.m_46467_();
        // Drops cubes that have reached their expiry time and cubes whose owner is dead, removed,
        // in another level or no longer active.
        active.values().removeIf(cube -> now >= cube.expires
                || !cube.owner.m_6084_() || cube.owner.m_213877_()
                || cube.owner.m_9236_() != level
                || !GreenRinneganEvents.active(cube.owner));
        if (active.isEmpty()) {
            ACTIVE.remove(level);
        } else if (now % 4 == 0) {
            active.values().forEach(GreenPerfectCube::show);
        }
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().m_9236_() instanceof ServerLevel level
                && ACTIVE.containsKey(level)) {
            ACTIVE.get(level).remove(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(final LivingDeathEvent event) {
        if (event.getEntity().m_9236_() instanceof ServerLevel level
                && ACTIVE.containsKey(level)) {
            ACTIVE.get(level).remove(event.getEntity().m_20148_());
        }
    }

    // Drops every cube that overlaps the unloading chunk.
    @SubscribeEvent
    public static void chunkUnloaded(final ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !hasCubes(level)) {
            return;
        }
        final var chunk = event.getChunk().m_7697_();
        // A 25-block cube spans two or three chunks on each axis, so unloading any one of them
        // removes the whole cube.
        ACTIVE.get(level).values().removeIf(cube -> cube.bounds.f_82291_ >= chunk.m_45604_()
                && cube.bounds.f_82288_ < chunk.m_45604_() + 16
                && cube.bounds.f_82293_ >= chunk.m_45605_()
                && cube.bounds.f_82290_ < chunk.m_45605_() + 16);
    }

    @SubscribeEvent
    public static void levelUnloaded(final LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ACTIVE.remove(level);
        }
    }
}
