/*
 * Runs the wither storm husk's fight as a state machine keyed on boss.getStormAttack().
 * INCAPACITATED does nothing. RECOVERY counts down and then returns to IDLE. IDLE tracks or
 * pursues the target and then picks an attack with select and begin. A running attack holds its
 * facing, fires its effects at fixed ages after the windup, and ends in recover. begin captures
 * origin, forward, aim, lashMark and yaw once per attack, and mouth, lash and the beams all read
 * that snapshot, so each strike lands where the target stood when the attack started.
 */
package com.galdetra;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class WitherStormCombat extends Goal {
  private static final int VIOLET = 0xAC57EF, TEAL = 0x55F4DA;
  /**
   * Distances are compared squared: LEASH gives 2304, PREFERRED_RANGE gives 900 and LASH_RANGE
   * gives 196.
   */
  private static final double RANGE = 40, PREFERRED_RANGE = 30, LEASH = 48, LASH_RANGE = 14, LASH_RADIUS = 3.5;
  /**
   * Each entry is (side, up, front) in the boss's facing frame, transformed the same way as mouth
   * offsets.
   */
  private static final List<Vec3> TRACTOR_EYES = List.of(
      new Vec3(0, 8.849, 3.563), new Vec3(2.326, 10.408, 2.889), new Vec3(-2.303, 10.753, 2.799));
  private final WitherStormHuskEntity boss;
  /**
   * Starts as IDLE, so the first pick is SKULL_VOLLEY unless the target is within lash range.
   */
  private WitherStormHuskEntity.Attack last = WitherStormHuskEntity.Attack.IDLE;
  private Vec3 forward = Vec3.f_82478_, aim = Vec3.f_82478_, origin = Vec3.f_82478_, lashMark = Vec3.f_82478_;
  /**
   * recovery is the RECOVERY length set in recover; lashes counts close follow-ups for
   * closeFollowup.
   */
  private int recovery, lashes;
  private float yaw;
  private LivingEntity opponent;
  private Vec3 lastSeen;
  private int pursuitTicks, hiddenTicks, nextPathTick;

  WitherStormCombat(WitherStormHuskEntity boss) {
    this.boss = boss;
    m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
  }

  @Override
  public boolean m_8036_() {
    // Returns true only when the boss is revived and either it is already in RECOVERY or m_6779_
    // holds for m_5448_.
    return boss.isRevived() && (boss.getStormAttack() == WitherStormHuskEntity.Attack.RECOVERY
        || boss.m_6779_(boss.m_5448_()));
  }

  @Override
  public boolean m_8045_() {
    // Keeps running while any non-IDLE attack or recovery is underway, even if the m_6779_ check
    // fails; stops on incapacitation.
    return boss.isRevived() && !boss.isIncapacitated()
        && (boss.getStormAttack() != WitherStormHuskEntity.Attack.IDLE || boss.m_6779_(boss.m_5448_()));
  }

  @Override
  public boolean m_183429_() {
    return true;
  }

  @Override
  public void m_8041_() {
    halt();
    // INCAPACITATED is left in place; clearing opponent makes the next run treat its target as
    // new.
    if (!boss.isIncapacitated()) boss.startStormAttack(WitherStormHuskEntity.Attack.IDLE);
    opponent = null;
    lastSeen = null;
  }

  @Override
  public void m_8037_() {
    WitherStormHuskEntity.Attack attack = boss.getStormAttack();
    if (attack == WitherStormHuskEntity.Attack.INCAPACITATED) return;
    if (attack == WitherStormHuskEntity.Attack.RECOVERY) {
      halt();
      // Once the age returned by advanceStormAttack reaches recovery (20 or 32), the boss goes
      // back to IDLE.
      if (boss.advanceStormAttack() >= recovery) boss.startStormAttack(WitherStormHuskEntity.Attack.IDLE);
      return;
    }
    LivingEntity target = boss.m_5448_();
    // Losing the target or going beyond 48 blocks drops it, and an attack in progress turns into
    // recovery.
    if (!boss.m_6779_(target) || boss.m_20280_(target) > LEASH * LEASH) {
      boss.m_6710_(null);
      if (attack != WitherStormHuskEntity.Attack.IDLE) recover(attack);
      return;
    }
    if (target != opponent) {
      opponent = target;
      lastSeen = null;
      nextPathTick = hiddenTicks = pursuitTicks = 0;
      // Switching targets resets tracking and cuts any running attack against the old target
      // short.
      if (attack != WitherStormHuskEntity.Attack.IDLE) { recover(attack); return; }
    }
    if (attack == WitherStormHuskEntity.Attack.IDLE) {
      boolean visible = boss.m_21574_().m_148306_(target);
      if (!visible) {
        // With no last-seen point, or after more than 50 hidden ticks, the target is dropped;
        // otherwise the boss heads for where it last saw the target.
        if (lastSeen == null || ++hiddenTicks > 50) { boss.m_6710_(null); halt(); }
        else pursue(lastSeen, false);
        return;
      }
      hiddenTicks = 0;
      lastSeen = target.m_20182_();
      boss.m_21563_().m_24960_(target, 30, 30);
      double distance = boss.m_20280_(target);
      // Beyond 30 blocks the boss pursues. At 35 blocks it pursues for 39 ticks and attacks on the
      // 40th; beyond 40 blocks (1600 squared) it pursues indefinitely.
      if (distance > PREFERRED_RANGE * PREFERRED_RANGE && (++pursuitTicks < 40 || distance > 1600)) {
        pursue(lastSeen, true);
        return;
      }
      pursuitTicks = 0;
      begin(select(distance), target);
      return;
    }
    halt();
    faceMark();
    int age = boss.advanceStormAttack();
    // Warnings repeat at ages 0, 5, 10 and so on while still before the windup.
    if (age < attack.windup && age % 5 == 0) warn(attack);
    switch (attack) {
      case SKULL_VOLLEY -> {
        int elapsed = age - attack.windup;
        // Elapsed ticks 0, 6 and 12 fire heads 0, 1 and 2; only head 0 gets the enraged flag.
        if (elapsed >= 0 && elapsed <= 12 && elapsed % 6 == 0) {
          int head = elapsed / 6;
          WitherJutsu.fireStormSkull(boss, mouth(head), aim, head == 0 && boss.isEnraged());
        }
      }
      case TENTACLE_LASH -> { if (age == attack.windup) lash(); }
      // Tractor pulses repeat every 6 ticks from the windup until the duration ends the attack.
      case TRACTOR_BEAM -> { if (age >= attack.windup && (age - attack.windup) % 6 == 0) tractorPulse(); }
      case SONIC_BOOM -> { if (age == attack.windup) sonicBoom(); }
      default -> {}
    }
    if (age >= attack.duration) recover(attack);
  }

  private WitherStormHuskEntity.Attack select(double distance) {
    // After the lash check: SKULL_VOLLEY is followed by TRACTOR_BEAM, an enraged TRACTOR_BEAM by
    // SONIC_BOOM, TENTACLE_LASH by closeFollowup, and anything else by SKULL_VOLLEY.
    if (distance <= LASH_RANGE * LASH_RANGE && last != WitherStormHuskEntity.Attack.TENTACLE_LASH)
      return WitherStormHuskEntity.Attack.TENTACLE_LASH;
    if (last == WitherStormHuskEntity.Attack.SKULL_VOLLEY) return WitherStormHuskEntity.Attack.TRACTOR_BEAM;
    if (last == WitherStormHuskEntity.Attack.TRACTOR_BEAM && boss.isEnraged())
      return WitherStormHuskEntity.Attack.SONIC_BOOM;
    if (last == WitherStormHuskEntity.Attack.TENTACLE_LASH) return closeFollowup();
    return WitherStormHuskEntity.Attack.SKULL_VOLLEY;
  }

  private WitherStormHuskEntity.Attack closeFollowup() {
    // Unenraged, lashes modulo 2 alternates SKULL_VOLLEY (1) and TRACTOR_BEAM (0). Enraged, modulo
    // 3 adds SONIC_BOOM at remainder 2.
    return switch (++lashes % (boss.isEnraged() ? 3 : 2)) {
      case 0 -> WitherStormHuskEntity.Attack.TRACTOR_BEAM;
      case 1 -> WitherStormHuskEntity.Attack.SKULL_VOLLEY;
      default -> WitherStormHuskEntity.Attack.SONIC_BOOM;
    };
  }

  private void begin(WitherStormHuskEntity.Attack attack, LivingEntity target) {
    halt();
    origin = boss.m_20182_();
    aim = target.m_20191_().m_82399_();
    lashMark = target.m_20182_().m_82520_(0, 0.1, 0);
    Vec3 horizontal = aim.m_82546_(origin).m_82542_(1,0,1);
    // A target almost straight above or below leaves no horizontal direction, so forward falls
    // back to a vector built from m_146908_.
    forward = horizontal.m_82556_() > 1.0E-5 ? horizontal.m_82541_() : Vec3.m_82498_(0, boss.m_146908_());
    // atan2(-x, z) maps forward (0,0,1) to 0° and (-1,0,0) to 90°.
    yaw = (float) Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_));
    faceMark();
    // The eyes are locked on aim before the attack state starts.
    if (attack == WitherStormHuskEntity.Attack.TRACTOR_BEAM) boss.lockStormEyes(aim);
    boss.startStormAttack(attack);
    last = attack;
    sound(switch (attack) {
      case TENTACLE_LASH -> SoundEvents.f_12363_;
      case TRACTOR_BEAM -> SoundEvents.f_11739_;
      case SONIC_BOOM -> SoundEvents.f_215772_;
      default -> SoundEvents.f_12554_;
    }, 0.75F);
    warn(attack);
  }

  private void recover(WitherStormHuskEntity.Attack attack) {
    halt();
    // Beam attacks recover for 32 ticks; the others recover for 20.
    recovery = attack == WitherStormHuskEntity.Attack.TRACTOR_BEAM || attack == WitherStormHuskEntity.Attack.SONIC_BOOM ? 32 : 20;
    boss.startStormAttack(WitherStormHuskEntity.Attack.RECOVERY);
  }

  private void halt() {
    boss.m_21573_().m_26573_();
    // When m_24995_ is true, the move target is reset to the boss's own position at speed 0.
    if (boss.m_21566_().m_24995_())
      boss.m_21566_().m_6849_(boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), 0);
  }
  private void pursue(Vec3 point, boolean visible) {
    PathNavigation navigation = boss.m_21573_();
    // Nothing happens unless navigation.m_26571_() is true.
    if (!navigation.m_26571_()) return;
    // With the target visible and f_19862_ false, the boss moves straight at the point's x and z
    // at its own height.
    if (visible && !boss.f_19862_) boss.m_21566_().m_6849_(point.f_82479_, boss.m_20186_(), point.f_82481_, 1.0);
    else if (boss.f_19797_ >= nextPathTick && boss.m_20182_().m_82557_(point) > 4) {
      nextPathTick = boss.f_19797_ + 30;
      navigation.m_26529_(0.1F);
      // The finally block runs m_26566_ even if the path call throws, so the m_26529_ setting
      // never stays in place.
      try { navigation.m_26519_(point.f_82479_, point.f_82480_, point.f_82481_, 1.0); }
      finally { navigation.m_26566_(); }
    }
  }
  private void faceMark() { boss.m_146922_(yaw); boss.m_5618_(yaw); boss.m_5616_(yaw); }

  private Vec3 mouth(int head) {
    // Head 0 is centred; heads 1 and 2 sit 2.63 to either side. Facing (0,0,1), head 1 is at
    // origin plus (-2.63, 9.42, 3.00).
    double side = head == 1 ? 2.63 : head == 2 ? -2.63 : 0;
    double up = head == 1 ? 9.42 : head == 2 ? 9.70 : 7.55;
    double front = head == 1 ? 3.00 : head == 2 ? 2.91 : 3.56;
    return origin.m_82549_(forward.m_82490_(front)).m_82520_(-forward.f_82481_ * side, up, forward.f_82479_ * side);
  }

  private Vec3 clipped(Vec3 from, Vec3 to) {
    // Returns the location reported by the clip between from and to.
    return RashomonBarrier.clip(boss.m_9236_(), new ClipContext(from, to, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, boss)).m_82450_();
  }

  private boolean clear(Vec3 from, Vec3 to) {
    // True only when the clip reports MISS.
    return RashomonBarrier.clip(boss.m_9236_(), new ClipContext(from, to, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, boss)).m_6662_() == HitResult.Type.MISS;
  }

  private void warn(WitherStormHuskEntity.Attack attack) {
    switch (attack) {
      case SKULL_VOLLEY -> { for (int head = 0; head < 3; head++) visual(JutsuVisuals.Shape.ORB, mouth(head), mouth(head), VIOLET, 0.75, 6); }
      case TENTACLE_LASH -> visual(JutsuVisuals.Shape.RING, lashMark, lashMark, VIOLET, LASH_RADIUS, 7);
      case SONIC_BOOM -> { Vec3 from = mouth(0); visual(JutsuVisuals.Shape.LINE, from, beamEnd(from, 44.0), TEAL, 0.12, 6); visual(JutsuVisuals.Shape.ORB, from, from, TEAL, 0.85, 6); }
      default -> {}
    }
  }

  private void lash() {
    Vec3 tip = origin.m_82549_(forward.m_82490_(3)).m_82520_(0, 2.5, 0);
    // The lash only lands if the tendril reaches the aim point unobstructed.
    Vec3 contact = clipped(tip, aim);
    visual(JutsuVisuals.Shape.SHADOW_TENDRIL, tip, contact, VIOLET, 1.15, 9);
    // The tendril's contact point must be within 0.1 blocks of aim (0.01 squared) for the lash to
    // land.
    if (contact.m_82557_(aim) > 1.0E-2) return;
    visual(JutsuVisuals.Shape.IMPACT, aim, aim, VIOLET, LASH_RADIUS, 9);
    sound(SoundEvents.f_12357_, 0.75F);
    AABB area = new AABB(aim, aim).m_82400_(LASH_RADIUS);
    // Each victim must pass m_6779_, lie within LASH_RADIUS of aim, and have clear sight from the
    // tip. m_147240_ is applied only when the 14-point m_6469_ call returns true, with a direction
    // from the victim towards origin.
    for (LivingEntity victim : boss.m_9236_().m_6443_(LivingEntity.class, area, e -> boss.m_6779_(e)
        && AbilityCollision.intersectsSphere(e, aim, LASH_RADIUS) && clear(tip, e.m_20191_().m_82399_()))) {
      if (victim.m_6469_(boss.m_269291_().m_269333_(boss), 14)) victim.m_147240_(1.25, origin.f_82479_ - victim.m_20185_(), origin.f_82481_ - victim.m_20189_());
    }
  }

  private Vec3 beamEnd(Vec3 from, double reach) {
    // Reaches a fixed distance from from towards aim, cut short where the clip stops it.
    return clipped(from, from.m_82549_(aim.m_82546_(from).m_82541_().m_82490_(reach)));
  }

  private List<LivingEntity> beamVictims(Vec3 from, Vec3 end, double radius) {
    return boss.m_9236_().m_6443_(LivingEntity.class, new AABB(from, end).m_82400_(radius), e -> boss.m_6779_(e)
        && AbilityCollision.intersectsCapsule(e.m_20191_(), from, end, radius)
        && clear(from, e.m_20191_().m_82399_()));
  }

  private void sonicBoom() {
    Vec3 from = mouth(0), end = beamEnd(from, 44.0);
    visual(JutsuVisuals.Shape.WARDEN_SONIC_BOOM, from, end, TEAL, 0.65, 10);
    sound(SoundEvents.f_215771_, 0.85F);
    for (LivingEntity victim : beamVictims(from, end, 1.4)) {
      if (victim.m_6469_(boss.m_269291_().m_269285_(boss), 12))
        victim.m_147240_(1.3, from.f_82479_ - victim.m_20185_(), from.f_82481_ - victim.m_20189_());
    }
  }

  private void tractorPulse() {
    // A victim caught by several eyes is pulled and damaged only once per pulse.
    HashSet<LivingEntity> pulled = new HashSet<>();
    for (Vec3 eye : TRACTOR_EYES) {
      Vec3 from = boss.m_20182_().m_82549_(forward.m_82490_(eye.f_82481_))
          .m_82520_(-forward.f_82481_ * eye.f_82479_, eye.f_82480_, forward.f_82479_ * eye.f_82479_);
      Vec3 end = beamEnd(from, 44.0);
      for (LivingEntity victim : beamVictims(from, end, 1.8F)) {
        if (!pulled.add(victim)) continue;
        // The pull is 0.6 long, points towards the eye, and has its upward part capped at 0.2.
        Vec3 pull = from.m_82546_(victim.m_20191_().m_82399_()).m_82541_().m_82490_(0.6);
        victim.m_5997_(pull.f_82479_, Math.min(0.2, pull.f_82480_), pull.f_82481_);
        victim.f_19864_ = true;
        victim.m_6469_(boss.m_269291_().m_269104_(boss, boss), 3);
      }
    }
  }

  private void visual(JutsuVisuals.Shape shape, Vec3 from, Vec3 to, int color, double scale, int duration) {
    JutsuVisuals.send(boss, shape, from, to, color, scale, duration);
  }

  private void sound(SoundEvent sound, float pitch) {
    // The sound plays at the boss's position at volume 2 in the HOSTILE source.
    boss.m_9236_().m_5594_(null, boss.m_20183_(), sound, SoundSource.HOSTILE, 2, pitch);
  }
}
