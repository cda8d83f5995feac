/*
 * Plays a Fission creature's GeckoLib animations. The creature's combat animation name picks
 * either a looping clip (idle, walk) or an attack clip that plays and holds its last frame, and
 * any unknown name falls back to idle. For attack clips, adjustTick replaces the controller's
 * local time with a time sampled from the creature's combat action ticks through a
 * ServerAnimationClock, so they follow the action's own timing. Looping clips, and any clip while
 * the controller is transitioning or stopped, keep local time.
 */
package com.galdetra;

import java.util.Map;

import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/** Selects Fission clips; attack clips are timed by the entity's combat action ticks. */
public final class TenTailsFissionAnimationController
    extends AnimationController<TenTailsFissionEntity> {
    private static final String PREFIX = "animation.fission.";
    private final ServerAnimationClock actionClock =
        new ServerAnimationClock();
    private static final Map<String, RawAnimation> ANIMATIONS = Map.of(
        "idle", loop("idle"),
        "walk", loop("walk"),
        "pounce", attack("pounce"),
        "slam", attack("slam"),
        "spit", attack("spit"),
        "attack", attack("attack"));

    public TenTailsFissionAnimationController(TenTailsFissionEntity entity) {
        super(entity, "fission", 0, state -> state.setAndContinue(
            ANIMATIONS.getOrDefault(state.getAnimatable().getCombatAnimation(),
                ANIMATIONS.get("idle"))));
    }

    private static RawAnimation loop(String name) {
        return RawAnimation.begin().thenLoop(PREFIX + name);
    }

    private static RawAnimation attack(String name) {
        return RawAnimation.begin().thenPlayAndHold(PREFIX + name);
    }

    @Override
    protected double adjustTick(double tick) {
        double localTick = super.adjustTick(tick);
        String animation = animatable.getCombatAnimation();
        // The clock key puts the creature kind's ordinal in the high 32 bits and the animation
        // name's hash in the low 32 bits. A change of kind or clip therefore gives a different
        // key.
        long identity = ((long) animatable.getKind().ordinal() << 32)
                | Integer.toUnsignedLong(animation.hashCode());
            // Sampled on every call, even when the result is discarded below. The time used is the
            // entity's age plus the fractional part of the tick.
            double actionTick = actionClock.sample(identity,
                animatable.getCombatActionTicks(),
                animatable.f_19797_ + tick - Math.floor(tick));
        if (animation.equals("idle") || animation.equals("walk")
                || getAnimationState() == State.TRANSITIONING
                || getAnimationState() == State.STOPPED) return localTick;
        return actionTick;
    }
}
