/*
 * Merges two kinds of obstacle, GreenPerfectCube hits on server levels and live
 * SummonedBarrierEntity boxes, into one nearest-point query, hit. clip combines that query with a
 * terrain ray, intercept removes projectiles whose next movement step meets an obstacle, and
 * protect cancels LivingAttackEvent at highest priority when a perfect cube separates attacker and
 * target or an obstacle lies between the damage origin and the target's eyes.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Treats summoned barriers and perfect cubes as blocking geometry for clips, projectiles and attacks. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class RashomonBarrier {
    private RashomonBarrier() { }

    /**
     * Presents the level as a bare BlockGetter delegating only these five lookups, and clip(Level,
     * ClipContext) runs its terrain ray through this view rather than through the level.
     */
    private record TerrainView(Level level) implements BlockGetter {
        @Override public BlockEntity m_7702_(BlockPos pos) { return level.m_7702_(pos); }
        @Override public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }
        @Override public FluidState m_6425_(BlockPos pos) { return level.m_6425_(pos); }
        @Override public int m_141928_() { return level.m_141928_(); }
        @Override public int m_141937_() { return level.m_141937_(); }
    }

    public static BlockHitResult clip(Level level, ClipContext context) {
        return clip(level, context.m_45702_(), context.m_45693_(), new TerrainView(level).m_45547_(context));
    }

    /**
     * Returns the point nearest from at which the segment, thickened by radius, meets any
     * obstacle, or null. Barrier boxes are grown by radius so a sphere path can be tested as a
     * ray, and the search box gets an extra 0.001; a from already inside a grown box counts as a
     * hit at from.
     */
    public static Vec3 hit(Level level, Vec3 from, Vec3 to, double radius) {
        Vec3 result = level instanceof ServerLevel server ? GreenPerfectCube.hit(server, from, to, radius) : null;
        for (SummonedBarrierEntity barrier : level.m_6443_(SummonedBarrierEntity.class,
                new AABB(from, to).m_82400_(radius + 0.001), Entity::m_6084_)) {
            AABB box = barrier.m_20191_().m_82400_(radius);
            Vec3 point = box.m_82390_(from) ? from : box.m_82371_(from, to).orElse(null);
            if (point != null && (result == null || from.m_82557_(point) < from.m_82557_(result))) {
                result = point;
            }
        }
        return result;
    }

    /** True when a barrier lies between the eyes of source and target. */
    public static boolean blocks(LivingEntity source, LivingEntity target) {
        return source.m_9236_() == target.m_9236_() && hit(source.m_9236_(), source.m_146892_(),
                target.m_146892_(), 0.0) != null;
    }

    public static BlockHitResult clip(Level level, Vec3 from, Vec3 to, BlockHitResult terrain) {
        Vec3 point = hit(level, from, to, 0.0);
        // The terrain result wins when no obstacle is hit, or when it is a non-MISS hit at or
        // nearer than the obstacle.
        if (point == null || (terrain.m_6662_() != HitResult.Type.MISS
                && from.m_82557_(terrain.m_82450_()) <= from.m_82557_(point))) {
            return terrain;
        }
        // Otherwise a barrier hit is built at the point, facing along the vector back toward from,
        // with the block position containing the point.
        Vec3 look = from.m_82546_(to);
        return new BlockHitResult(point, Direction.m_122366_(look.f_82479_, look.f_82480_, look.f_82481_),
                BlockPos.m_274446_(point), false);
    }

    public static boolean intercept(Entity entity) {
        if (!(entity instanceof Projectile) || entity.m_213877_()) return false;
        // Only live projectiles are checked, by sweeping a sphere from the bounding-box center
        // along one step of m_20184_. Giant tailed beast bombs use radius 2.0, others half of
        // m_20205_: a width of 0.25 gives 0.125. Returns true when the projectile was discarded.
        double radius = entity instanceof CanonJutsuProjectileEntity canon && canon.getKind() == CanonJutsuProjectileEntity.GIANT_TAILED_BEAST_BOMB
                ? 2.0 : entity.m_20205_() * 0.5;
        Vec3 center = entity.m_20191_().m_82399_();
        if (hit(entity.m_9236_(), center, center.m_82549_(entity.m_20184_()), radius) == null) return false;
        // An ender gate owned by a server player reports the failure to that player before
        // removal.
        if (entity instanceof CanonJutsuProjectileEntity detonation && detonation.getKind() == CanonJutsuProjectileEntity.ENDER_GATE
                && detonation.m_19749_() instanceof ServerPlayer player) {
            GreenRinneganEvents.fail(player, "gate_barrier");
        }
        entity.m_146870_();
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protect(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // The source's own position is preferred; without one, the eye position of the source's
        // entity is used, and with neither the barrier test is skipped.
        Vec3 origin = source.m_7270_();
        if (origin == null && source.m_7639_() != null) origin = source.m_7639_().m_146892_();
        // A cube separating either the source entity or FullCounter.attackSource() from the target
        // cancels the attack before the barrier test, whatever f_46443_ is.
        if (GreenPerfectCube.separates(source.m_7639_(), target)
                || GreenPerfectCube.separates(FullCounter.attackSource(), target)) {
            event.setCanceled(true);
            return;
        }
        // The barrier line test runs only where f_46443_ is false.
        if (!target.m_9236_().f_46443_ && origin != null
                && hit(target.m_9236_(), origin, target.m_146892_(), 0.0) != null) {
            event.setCanceled(true);
        }
    }
}
