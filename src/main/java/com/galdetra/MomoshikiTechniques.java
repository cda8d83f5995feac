/*
 * Runs Momoshiki's techniques for two kinds of caster, the boss entity and a player, and handles
 * what their projectiles do on impact. The boss path checks a technique with allowed, shows
 * visuals once in windup, then calls execute; the elemental barrage goes through warnBarrage and
 * fireBarrage in the order Fire, Water, Lightning. The player path returns whether anything was
 * cast and tags each shot with the technique id and a power. Every projectile comes from the
 * private launch method, and impact later turns its kind into a radius, visual, damage and effects
 * before discarding it.
 */
package com.galdetra;

import java.util.LinkedHashSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Momoshiki's canon jutsu, weapons, Red Rinnegan switch, and special projectiles. */
public final class MomoshikiTechniques {
  /**
   * Projectile kind ids read by launch, special and impact; special accepts 15 to 18, 20 and 21,
   * so kind 19 is not treated as special.
   */
  public static final int STONE_HOUND = 15, PHEASANT = 16, GIANT_RASENGAN = 17,
      REFLECTED_BEAM = 18, SARUIWA = 20, FIRE_PRISON = 21;
  static final String GOLDEN_ATTACK = "galdetra:golden_rinnegan_attack";
  static final int BARRAGE_INTERVAL = 8;

  /** Launch and preview sequence for Momoshiki's ordered elemental barrage. */
  enum BarrageShot {
    /**
     * The kind values 4, 1 and 6 are the ones launch maps to these same three colours; flank is
     * the sideways sign used by aim when fused.
     */
    FIRE(4, 0xFF7E23, 1.20, 0, 0.17), WATER(1, 0x68CDF8, 1.35, -1, 0.204),
    LIGHTNING(6, 0xC0B6FF, 1.50, 1, 0.365);

    final int kind, color, flank; final double speed, radius;
    BarrageShot(int kind, int color, double speed, int flank, double radius) {
      this.kind = kind; this.color = color; this.speed = speed; this.flank = flank; this.radius = radius;
    }
    /**
     * When fused, the mark moves sideways by 0.22 times the horizontal eye-to-mark offset, turned
     * a quarter turn: an offset of (10, 0, 0) with flank 1 moves the mark by (0, 0, 2.2), and
     * FIRE's flank of 0 keeps it on the mark.
     */
    Vec3 aim(Vec3 eye, Vec3 mark, boolean fused) {
      Vec3 delta = mark.m_82546_(eye);
      return fused
          ? mark.m_82520_(-delta.f_82481_ * 0.22 * flank, 0.0, delta.f_82479_ * 0.22 * flank)
          : mark;
    }
  }

  /** Preview the next scheduled shot, and when fused every shot still to come. */
  static void warnBarrage(MomoshikiEntity boss, Vec3 eye, Vec3 mark, BarrageShot next, int ticks) {
    // The hand cast plays only when the preview starts from the first shot, not for the previews
    // that fireBarrage sends later.
    if (next == BarrageShot.FIRE) JutsuVisuals.handCast(boss, false, HumanoidArm.RIGHT);
    for (BarrageShot shot : BarrageShot.values()) {
      // Earlier elements are skipped; unfused, only the next shot is previewed, while fused shows
      // it and every later one.
      if (shot.ordinal() < next.ordinal() || (!boss.fused() && shot != next)) continue;
      Vec3 aim = shot.aim(eye, mark, boss.fused()).m_82546_(eye).m_82541_();
      // Preview length is speed times 40, so Fire's line reaches 48 blocks before it is cut at the
      // first solid block.
      Vec3 end = eye.m_82549_(aim.m_82490_(shot.speed * 40.0));
      end = boss.m_9236_().m_45547_(new ClipContext(
          eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss)).m_82450_();
      JutsuVisuals.send(boss, JutsuVisuals.Shape.LINE, eye, end, shot.color, shot.radius, ticks);
    }
  }

  /** Fire the current element and preview the next one in Fire -> Water -> Lightning order. */
  static void fireBarrage(MomoshikiEntity boss, Vec3 eye, Vec3 mark, BarrageShot shot) {
    // The eye is passed as the committed eye, so the launch starts from the position the barrage
    // was aimed from and its trajectory is locked.
    Vec3 aim = shot.aim(eye, mark, boss.fused());
    launch(boss, aim, aim, shot.kind, 0.0, shot.speed, eye);
    // Lightning is the last element, so no further preview follows it.
    if (shot == BarrageShot.LIGHTNING) return;

    warnBarrage(boss, eye, mark, shot == BarrageShot.FIRE
        ? BarrageShot.WATER : BarrageShot.LIGHTNING, BARRAGE_INTERVAL);
  }

  private MomoshikiTechniques() {}

  /** Red Rinnegan depends on the stored state; everything but the barrage needs fusion. */
  static boolean allowed(MomoshikiEntity boss, String id) {
    // Absorption is only allowed while nothing is stored, and release depends on
    // MomoshikiRedRinnegan.canReturn.
    if (id.equals("red_rinnegan_absorption")) return !boss.stored();
    if (id.equals("red_rinnegan_release")) return MomoshikiRedRinnegan.canReturn(boss);
    return id.equals("momoshiki_elemental_barrage") || boss.fused();
  }

  /**
   * Runs its visuals only when age is 1, so each windup sends them once however many ticks it
   * lasts.
   */
  static void windup(MomoshikiEntity boss, String id, int age) {
    if (age != 1) return;
    // Point 1.2 blocks ahead of the eyes along the look direction, where the charge visual starts.
    Vec3 ahead = boss.m_146892_().m_82549_(boss.m_20154_().m_82490_(1.2));
    switch (id) {
      case "momoshiki_giant_rasengan" -> {
        JutsuVisuals.handCast(boss, false, HumanoidArm.RIGHT);
        JutsuVisuals.send(boss, JutsuVisuals.Shape.MOMOSHIKI_RASENGAN_CHARGE,
            ahead, ahead.m_82549_(boss.m_20154_()), 0xFF3028, 1.25, 10);
      }
      case "pheasant_hunt" -> {
        JutsuVisuals.handCast(boss, false, HumanoidArm.RIGHT);
        JutsuVisuals.send(boss, JutsuVisuals.Shape.MOMOSHIKI_PHEASANT_IGNITION,
            ahead, ahead.m_82549_(boss.m_20154_()), 0xFF7E23, 0.80, 10);
      }
      case "red_rinnegan_absorption", "red_rinnegan_release" ->
          JutsuVisuals.handCast(boss, false, id.equals("red_rinnegan_release")
                  ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
      default -> {}
    }
  }

  static void execute(MomoshikiEntity boss, String id, LivingEntity target) {
    switch (id) {
      // Any id not listed here throws, so callers should filter ids through allowed first.
      default -> throw new IllegalArgumentException(id);
      case "red_rinnegan_absorption" -> {
        MomoshikiRedRinnegan.arm(boss);
        JutsuVisuals.handCast(boss, false, HumanoidArm.RIGHT);
      }
      case "red_rinnegan_release" -> {
        JutsuVisuals.handCast(boss, false, HumanoidArm.LEFT);
        MomoshikiRedRinnegan.release(boss);
      }
      case "inukaitakerunomikoto" -> {
        // Two hounds start 1.1 blocks to each side of the aim line.
        launch(boss, target, STONE_HOUND, -1.1, 0.65);
        launch(boss, target, STONE_HOUND, 1.1, 0.65);
      }
      case "pheasant_hunt" -> launch(boss, target, PHEASANT, 0.0, 0.85);
      case "momoshiki_giant_rasengan" -> launch(boss, target, GIANT_RASENGAN, 0.0, 0.65);
      case "momoshiki_chakra_weapons" -> weaponStrike(boss, target);
    }
  }

  /** Activate the chakra weapons and strike a visible enemy within five blocks. */
  static void weaponStrike(MomoshikiEntity boss, LivingEntity target) {
    // The weapons turn on even when the range or sight checks below stop the strike.
    boss.weaponsActive(true);
    // 25 is a squared distance, which gives the five-block limit.
    if (!boss.m_142582_(target) || boss.m_20280_(target) > 25 || !WaterReleaseJutsus.enemy(boss, target)) return;
    if (target.m_6469_(boss.m_269291_().m_269333_(boss), 24)) {
      Vec3 point = target.m_20191_().m_82399_();
      JutsuVisuals.send(boss, JutsuVisuals.Shape.MOMOSHIKI_RELEASE, point,
          point.m_82549_(boss.m_20154_()), 0xFF3028, 0.35, 6);
    }
    // Knockback of 0.7 uses the negated boss-to-target direction and runs whether or not the
    // damage landed.
    Vec3 dir = target.m_20182_().m_82546_(boss.m_20182_()).m_82541_();
    target.m_147240_(0.7, -dir.f_82479_, -dir.f_82481_);
  }

  /**
   * Returns false when a precondition or every launch fails; cases without their own return fall
   * through to true.
   */
  static boolean execute(ServerPlayer player, String id) {
    switch (id) {
      case "red_rinnegan_absorption" -> {
        if (!MomoshikiRedRinnegan.arm(player)) return false;
        JutsuVisuals.handCast(player, false, HumanoidArm.RIGHT);
        Vec3 palm = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.7));
        JutsuVisuals.send(player, JutsuVisuals.Shape.MOMOSHIKI_ABSORB,
            palm, palm.m_82549_(player.m_20154_()), 0xFF3028, 0.70, 10);
      }
      case "red_rinnegan_release" -> {
        if (!MomoshikiRedRinnegan.release(player)) return false;
        JutsuVisuals.handCast(player, false, HumanoidArm.LEFT);
      }
      case "momoshiki_elemental_barrage" -> {
        if (!clearLaunch(player, 1.4)) return false;
        JutsuVisuals.handCast(player, false, HumanoidArm.RIGHT);
        // The non-short-circuit | makes all three launches run even if one fails, and the result
        // is true if any of them spawned.
        return launchAimed(player, 4, -0.35, 1.20, id)
            | launchAimed(player, 1, 0.0, 1.35, id)
            | launchAimed(player, 6, 0.35, 1.50, id);
      }
      case "caged_heat_arson_prison" -> {
        if (!clearLaunch(player, 1.4)) return false;
        JutsuVisuals.handCast(player, false, HumanoidArm.RIGHT);
        return launchAimed(player, FIRE_PRISON, 0.0, 0.65, id);
      }
      case "inukaitakerunomikoto" -> {
        if (!clearLaunch(player, 1.4)) return false;
        JutsuVisuals.handCast(player, false, HumanoidArm.RIGHT);
        return launchAimed(player, STONE_HOUND, -1.1, 0.65, id)
            | launchAimed(player, STONE_HOUND, 1.1, 0.65, id);
      }
      case "pheasant_hunt" -> {
        if (!clearLaunch(player, 1.4)) return false;
        JutsuVisuals.handCast(player, false, HumanoidArm.RIGHT);
        return launchAimed(player, PHEASANT, 0.0, 0.85, id);
      }
      case "momoshiki_giant_rasengan" -> {
        if (!clearLaunch(player, 1.4)) return false;
        JutsuVisuals.handCast(player, false, HumanoidArm.RIGHT);
        Vec3 hand = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.8));
        JutsuVisuals.send(player, JutsuVisuals.Shape.MOMOSHIKI_RASENGAN_CHARGE,
            hand, hand.m_82549_(player.m_20154_()), 0xFF3028, 1.25, 10);
        return launchAimed(player, GIANT_RASENGAN, 0.0, 0.65, id);
      }
      default -> { return false; }
    }
    return true;
  }

  /**
   * True only if no block collider lies within reach along the look line; the 1.4 used by callers
   * matches the spawn offset in launch.
   */
  private static boolean clearLaunch(LivingEntity owner, double reach) {
    Vec3 start = owner.m_146892_();
    return owner.m_9236_().m_45547_(new ClipContext(start, start.m_82549_(owner.m_20154_().m_82490_(reach)),
        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).m_6662_() == HitResult.Type.MISS;
  }

  private static boolean launchAimed(ServerPlayer owner, int kind, double lateral, double speed, String id) {
    Vec3 point = JutsuAim.point(owner, 48.0);
    // Lowers the aim point by eye height and adds 0.8: with an eye height of 1.62 it ends 0.82
    // below the aimed point, near the height hounds travel at.
    Vec3 houndPoint = point.m_82520_(0.0, -owner.m_20192_() + 0.8, 0.0);
    CanonJutsuProjectileEntity shot = launch(owner, point, houndPoint, kind, lateral, speed, null);
    if (shot == null) return false;
    shot.getPersistentData().m_128359_(GOLDEN_ATTACK, id);
    // The mastery tag uses the golden power when it is active and the red power otherwise.
    JutsuMastery.tagProjectile(shot, owner, SharinganPowerProvider.activePowers(owner).contains(GoldenRinneganEvents.POWER)
        ? GoldenRinneganEvents.POWER.toString() : GoldenRinneganEvents.RED_POWER.toString(), id);
    return true;
  }

  static CanonJutsuProjectileEntity launch(LivingEntity owner, LivingEntity target,
      int kind, double lateral, double speed) {
    // Aims at the centre of the target's bounding box; hounds aim 0.8 above its feet.
    return launch(owner, target.m_20191_().m_82399_(),
        target.m_20182_().m_82520_(0.0, 0.8, 0.0), kind, lateral, speed, null);
  }

  private static CanonJutsuProjectileEntity launch(LivingEntity owner, Vec3 target, Vec3 houndTarget, int kind,
      double lateral, double speed, Vec3 committedEye) {
    CanonJutsuProjectileEntity shot = GaldeTra.CANON_JUTSU_PROJECTILE.get().m_20615_(owner.m_9236_());
    // A null entity from the type factory means nothing is launched.
    if (shot == null) return null;
    shot.m_5602_(owner);
    shot.setKind(kind);
    Vec3 eye = committedEye == null ? owner.m_146892_() : committedEye;
    Vec3 direction = target.m_82546_(eye).m_82541_();
    // The side vector is not normalised, so its length is the horizontal part of the direction and
    // the lateral offset shrinks as the aim steepens; aiming straight down removes it.
    Vec3 side = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_);
    Vec3 start = eye.m_82549_(direction.m_82490_(1.4)).m_82549_(side.m_82490_(lateral));
    if (committedEye != null) NpcJutsuCasting.lockTrajectory(shot);
    // Hounds start at the owner's feet plus 0.8 and get a new direction toward houndTarget, so
    // they travel low instead of following the eye line.
    if (kind == STONE_HOUND) {
      start = new Vec3(start.f_82479_, owner.m_20186_() + 0.8, start.f_82481_);
      direction = houndTarget.m_82546_(start).m_82541_();
    }
    if (kind == STONE_HOUND) {
      Vec3 ground = new Vec3(start.f_82479_, owner.m_20186_() + 0.04, start.f_82481_);
      JutsuVisuals.send(owner, JutsuVisuals.Shape.MOMOSHIKI_STONE_SUMMON,
          ground, ground.m_82549_(direction), 0xA58B70, 0.85, 14);
    } else if (kind == PHEASANT) {
      JutsuVisuals.send(owner, JutsuVisuals.Shape.MOMOSHIKI_PHEASANT_IGNITION,
          start, start.m_82549_(direction), 0xFF7E23, 0.70, 8);
    } else if (kind != GIANT_RASENGAN) {
      // Kinds other than 4 and 1, including FIRE_PRISON, get the third colour.
      int color = kind == 4 ? 0xFF7E23 : kind == 1 ? 0x68CDF8 : 0xC0B6FF;
      JutsuVisuals.send(owner, JutsuVisuals.Shape.MOMOSHIKI_ELEMENTAL_CAST,
          start, start.m_82549_(direction), color, 0.45, 8);
    }
    shot.m_146884_(start);
    shot.m_20256_(direction.m_82490_(speed));
    ProjectileVisualBounds.prepareLaunch(shot);
    // Drop the projectile if terrain lies between the owner's eyes and its spawn point.
    if (owner.m_9236_().m_45547_(new ClipContext(
        owner.m_146892_(), shot.m_20182_(), ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, owner)).m_6662_() != HitResult.Type.MISS) return null;
    // The projectile is returned only if the level accepted the spawn.
    return owner.m_9236_().m_7967_(shot) ? shot : null;
  }

  /** Whether the projectile kind is one of Momoshiki's special detonating techniques. */
  public static boolean special(int kind) {
    return (kind >= STONE_HOUND && kind <= REFLECTED_BEAM) || kind == SARUIWA
        || kind == FIRE_PRISON;
  }

  static void impact(CanonJutsuProjectileEntity shot, HitResult hit) {
    // A shot whose owner is not a living entity is removed without any effect.
    if (!(shot.m_19749_() instanceof LivingEntity owner)) { shot.m_146870_(); return; }
    int kind = shot.getKind();
    Vec3 point = hit.m_82450_();
    // Kinds not named here, such as REFLECTED_BEAM, get the 0.75 radius and the release visual.
    double radius = kind == SARUIWA ? 5.0 : kind == FIRE_PRISON ? 3.0
        : kind == GIANT_RASENGAN ? 4.0 : kind == PHEASANT ? 2.5 : 0.75;
    JutsuVisuals.Shape shape = kind == SARUIWA ? JutsuVisuals.Shape.LAVA_ERUPTION
        : kind == FIRE_PRISON ? JutsuVisuals.Shape.FIRE_ORB
        : kind == GIANT_RASENGAN ? JutsuVisuals.Shape.MOMOSHIKI_RASENGAN_BURST
        : kind == PHEASANT ? JutsuVisuals.Shape.MOMOSHIKI_PHEASANT_BURST
        : kind == STONE_HOUND ? JutsuVisuals.Shape.MOMOSHIKI_STONE_IMPACT
        : JutsuVisuals.Shape.MOMOSHIKI_RELEASE;
    int color = kind == SARUIWA || kind == FIRE_PRISON || kind == PHEASANT ? 0xFF7E23
        : kind == STONE_HOUND ? 0xA58B70 : 0xFF3028;
    JutsuVisuals.send(owner, shape, point, point.m_82549_(shot.m_20184_().m_82541_()),
        color, radius, kind == FIRE_PRISON ? 80 : kind == GIANT_RASENGAN ? 20 : 16);
    // Collects enemies in the box around the impact point; the ordered set keeps the direct hit
    // from being added twice.
    LinkedHashSet<LivingEntity> victims = new LinkedHashSet<>(shot.m_9236_().m_6443_(
        LivingEntity.class, new AABB(point, point).m_82400_(radius), e -> WaterReleaseJutsus.enemy(owner, e)));
    LivingEntity direct = hit instanceof EntityHitResult entityHit
        && entityHit.m_82443_() instanceof LivingEntity living && WaterReleaseJutsus.enemy(owner, living) ? living : null;
    if (direct != null) victims.add(direct);
    for (LivingEntity target : victims) {
      // Enemies other than the one hit directly must touch the sphere and have no block between a
      // point 0.1 above the impact and their centre; the direct hit skips both checks.
      if ((target != direct && !AbilityCollision.intersectsSphere(
          target.m_20191_(), point, radius)) || (target != direct && shot.m_9236_().m_45547_(new ClipContext(
          point.m_82520_(0.0, 0.1, 0.0), target.m_20191_().m_82399_(), ClipContext.Block.COLLIDER,
          ClipContext.Fluid.NONE, shot)).m_6662_() != HitResult.Type.MISS)) continue;
      // Kinds without a fixed value read their damage from the shot's persistent data under
      // MomoshikiBeamDamage.
      float damage = kind == SARUIWA ? 56 : kind == FIRE_PRISON ? 24
          : kind == GIANT_RASENGAN ? 48 : kind == PHEASANT ? 30 : kind == STONE_HOUND ? 22
          : shot.getPersistentData().m_128457_("MomoshikiBeamDamage");
      // Targets that block ninjutsu, or whose hurt call fails, get no follow-up effects.
      if (TenTailsMadaraEntity.blocksNinjutsu(target, owner)
          || !target.m_6469_(owner.m_269291_().m_269390_(shot, owner), damage)) continue;
      if (kind == STONE_HOUND) target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2));
      if (kind == PHEASANT || kind == SARUIWA || kind == FIRE_PRISON) target.m_20254_(5);
      if (kind == FIRE_PRISON)
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 4));
      if (kind == GIANT_RASENGAN) {
        Vec3 dir = target.m_20182_().m_82546_(point).m_82541_();
        // Replaces the target's velocity with 1.4 along the impact-to-target line plus 0.35
        // upward.
        target.m_20256_(dir.m_82490_(1.4).m_82520_(0.0, 0.35, 0.0));
        target.f_19864_ = true;
      }
    }
    // The shot is removed after every impact that reaches here, hit or miss.
    shot.m_146870_();
  }
}
