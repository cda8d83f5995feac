/*
 * Casts a disintegration at the point a player is aiming at and removes what lies in a cube around
 * that point. cast traces up to 28 blocks along the view and pulls the impact back to the nearest
 * entity box on that segment. It then hands the cube from volume to erase. erase sends the cube
 * visual and empties the blocks in two passes. It then damages or removes each entity inside once,
 * tagging living ones so preventMobDrops cancels their drops while the hit is applied.
 */
package com.galdetra;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Erases the blocks and entities inside a cube around an impact point. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class DustDisintegration {
  /**
   * Persistent-data key that is set on a living entity only for the length of its damage call in
   * erase; preventMobDrops reads it.
   */
  private static final String DISINTEGRATING = "galdetra:dust_disintegrating";

  private DustDisintegration() {
  }

  /**
   * Snaps the impact to its block and spans from three below to three above on each axis; an
   * impact at (10.4, 64.9, -2.1) gives corners (7, 61, -6) and (13, 67, 0).
   */
  static AABB volume(Vec3 impact) {
    BlockPos min = BlockPos.m_274446_(impact).m_7918_(-3, -3, -3);
    return new AABB(min, min.m_7918_(6, 6, 6));
  }

  static void cast(ServerPlayer caster) {
    Vec3 eye = caster.m_146892_();
    Vec3 end = eye.m_82549_(caster.m_20154_().m_82490_(28));
    HitResult block = caster.m_9236_().m_45547_(new ClipContext(eye, end,
        ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, caster));
    Vec3 impact = block.m_82450_();
    // Squared distances are compared throughout, so no square root is needed.
    double nearest = eye.m_82557_(impact);
    // The search box around the eye-to-impact segment is inflated by one, so entities just beside
    // the ray are tested too; a box the segment enters closer than the current impact becomes the
    // new impact.
    for (var entity : caster.m_9236_().m_6249_(caster, new AABB(eye, impact).m_82400_(1),
        Entity::m_6087_)) {
      var point = entity.m_20191_().m_82371_(eye, impact);
      if (point.isPresent() && eye.m_82557_(point.get()) < nearest) {
        impact = point.get();
        nearest = eye.m_82557_(impact);
      }
    }
    erase(caster, volume(impact));
  }

  static void erase(ServerPlayer caster, AABB cube) {
    // Player casts pass the largest float as the damage amount.
    erase(caster, cube, Float.MAX_VALUE);
  }

  static void erase(LivingEntity caster, AABB cube, float damageAmount) {
    ServerLevel level = (ServerLevel) caster.m_9236_();
    JutsuVisuals.send(caster, JutsuVisuals.Shape.DISINTEGRATION_CUBE,
        cube.m_82399_(), cube.m_82399_(), 0xffffff, 3, 20);
    // Clear the inner 6x6x6 blocks without neighbour updates, then update neighbours in a second pass.
    BlockPos min = BlockPos.m_274561_(cube.f_82288_, cube.f_82289_, cube.f_82290_);
    BlockPos max = min.m_7918_(5, 5, 5);
    for (BlockPos position : BlockPos.m_121940_(min, max)) {
      // Positions failing either level check are skipped, and the second pass repeats the same
      // checks, so it only touches positions the first pass changed.
      if (level.m_151570_(position) || !level.m_6857_().m_61937_(position)) continue;
      level.m_46747_(position);
      level.m_7731_(position, Blocks.f_50016_.m_49966_(), 2);
    }
    for (BlockPos position : BlockPos.m_121940_(min, max)) {
      if (level.m_151570_(position) || !level.m_6857_().m_61937_(position)) continue;
      level.m_46672_(position, Blocks.f_50016_);
    }
    // The caster is both the direct and the causing entity of the damage.
    var damage = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_)
        .m_246971_(DamageTypes.f_286979_), caster, caster);
    // UUIDs gathered here make a multipart creature reached through several parts count once.
    Set<UUID> erased = new HashSet<>();
    for (var hit : level.m_6249_(caster, cube, entity -> !entity.m_5833_())) {
      // Parts are resolved to their parent before the caster and duplicate checks.
      var entity = hit instanceof PartEntity<?> part ? part.getParent() : hit;
      if (entity == caster || !erased.add(entity.m_20148_())) continue;
      if (entity instanceof Player player) {
        // Creative players are spared; other players only when PvP allows it.
        if (player.m_7500_()
            || (caster instanceof Player casterPlayer && !casterPlayer.m_7099_(player))
            || !level.m_7654_().m_129799_()) continue;
      }
      if (entity instanceof LivingEntity living) {
        // Marks the entity so preventMobDrops cancels its drops while it dies from this hit.
        living.getPersistentData().m_128379_(DISINTEGRATING, true);
        try {
          living.m_6469_(damage, damageAmount);
          // A non-player left dead by the hit is removed at once; players go through their normal
          // death.
          if (!living.m_6084_() && !(living instanceof Player)) living.m_146870_();
        } finally {
          // Clearing in finally removes the mark even if the damage call throws, so a later
          // ordinary death still drops loot.
          living.getPersistentData().m_128473_(DISINTEGRATING);
        }
      }
      else entity.m_146870_();
    }
  }

  @SubscribeEvent
  public static void preventMobDrops(LivingDropsEvent event) {
    // Players are excluded, so their drops are never cancelled here even when marked.
    if (!(event.getEntity() instanceof Player)
        && event.getEntity().getPersistentData().m_128471_(DISINTEGRATING)) {
      event.setCanceled(true);
    }
  }
}
