/*
 * Drives the wither storm's GeckoLib animation from the boss's current attack; nothing plays
 * unless the boss is revived. Each attack maps to one clip: IDLE loops, while every other attack
 * plays once and holds its last frame. INCAPACITATED reuses the RECOVERY clip. For attacks other
 * than IDLE, adjustTick takes the playhead from the shared ServerAnimationClock instead of the
 * controller's own timing.
 */
package com.galdetra;

import java.util.EnumMap;
import java.util.Locale;

import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

final class WitherStormAnimationController extends AnimationController<WitherStormHuskEntity> {
  private static final EnumMap<WitherStormHuskEntity.Attack, RawAnimation> CLIPS =
      new EnumMap<>(WitherStormHuskEntity.Attack.class);
  private final ServerAnimationClock clock = new ServerAnimationClock();

  static {
    // Clip names come from the pose name in lower case, so SKULL_VOLLEY becomes
    // "animation.wither_storm.skull_volley" and INCAPACITATED becomes
    // "animation.wither_storm.recovery".
    for (WitherStormHuskEntity.Attack attack : WitherStormHuskEntity.Attack.values()) {
      WitherStormHuskEntity.Attack pose = switch (attack) {
        case INCAPACITATED -> WitherStormHuskEntity.Attack.RECOVERY;
        default -> attack;
      };
      String clip = "animation.wither_storm." + pose.name().toLowerCase(Locale.ROOT);
      CLIPS.put(attack, attack == WitherStormHuskEntity.Attack.IDLE
          ? RawAnimation.begin().thenLoop(clip)
          : RawAnimation.begin().thenPlayAndHold(clip));
    }
  }

  WitherStormAnimationController(WitherStormHuskEntity storm) {
    super(storm, "storm", 0, state -> {
      WitherStormHuskEntity entity = state.getAnimatable();
      return entity.isRevived() ? state.setAndContinue(CLIPS.get(entity.getStormAttack())) : PlayState.STOP;
    });
  }

  @Override
  protected double adjustTick(double tick) {
    double local = super.adjustTick(tick);
    WitherStormHuskEntity.Attack attack = animatable.getStormAttack();
    // tick minus its floor is its fractional part, so a tick of 12.4 adds 0.4 to f_19797_.
    double age = clock.sample(attack.ordinal(), animatable.getStormAttackTicks(),
        animatable.f_19797_ + tick - Math.floor(tick));
    // IDLE, transitioning and stopped states keep the controller's own tick.
    if (attack == WitherStormHuskEntity.Attack.IDLE || getAnimationState() == State.TRANSITIONING
        || getAnimationState() == State.STOPPED) {
      return local;
    }
    // INCAPACITATED freezes the recovery clip at age 6.
    return attack == WitherStormHuskEntity.Attack.INCAPACITATED ? Math.min(6.0D, age) : age;
  }
}
