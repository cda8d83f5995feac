/*
 * Drives the Ten Tails' single Geckolib controller from the entity's combat state. The handler
 * maps getCombatAnimation, with the shared prefix stripped, to a prebuilt animation and falls back
 * to idle for unknown names. adjustTick then replaces the controller's tick for combat animations
 * with one taken from a ServerAnimationClock sample or from entity fields, so playback follows the
 * action's own timing.
 */
package com.galdetra;

import java.util.Map;

import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

public final class TenTailsAnimationController extends AnimationController<TenTailsFirstFormEntity> {
    /**
     * Stripped by name, so the short name and the full prefixed name find the same map entry.
     */
    private static final String PREFIX = "animation.ten_tails.";
    private final ServerAnimationClock actionClock = new ServerAnimationClock();
    /**
     * loop entries repeat; the others play once and hold their last frame.
     */
    private static final Map<String, RawAnimation> ANIMATIONS = Map.ofEntries(
            Map.entry("idle", loop("idle")),
            Map.entry("walk", loop("walk")),
            Map.entry("tail_sweep", attack("tail_sweep")),
            Map.entry("ground_slam", attack("ground_slam")),
            Map.entry("barrage", attack("barrage")),
            Map.entry("roar", attack("roar")),
            Map.entry("transform", attack("transform")),
            Map.entry("crushing_hand", attack("crushing_hand")),
            Map.entry("fission", attack("fission")),
            Map.entry("command_roar", attack("command_roar")),
            Map.entry("hurt", attack("hurt")),
            Map.entry("third_transform", attack("third_transform")),
            Map.entry("tendril_grab", attack("tendril_grab")),
            Map.entry("absorb", loop("absorb")),
            Map.entry("leech_field", attack("leech_field")),
            Map.entry("overload", attack("overload")),
            Map.entry("cataclysm_roar", attack("cataclysm_roar")),
            Map.entry("tenpenchii", attack("tenpenchii")),
            Map.entry("colossal_bomb", attack("colossal_bomb")),
            Map.entry("stagger", attack("stagger")),
            Map.entry("recovery", loop("recovery")),
            Map.entry("incapacitated", loop("incapacitated")));

    public TenTailsAnimationController(TenTailsFirstFormEntity entity) {
        // Transition length 0; setAndContinue receives the looked-up animation on each handler
        // call.
        super(entity, "awakening", 0, state -> state.setAndContinue(
            ANIMATIONS.getOrDefault(name(state.getAnimatable().getCombatAnimation()), ANIMATIONS.get("idle"))));
    }

    private static RawAnimation loop(String name) {
        return RawAnimation.begin().thenLoop(PREFIX + name);
    }

    private static RawAnimation attack(String name) {
        return RawAnimation.begin().thenPlayAndHold(PREFIX + name);
    }

    private static String name(String animation) {
        return animation.startsWith(PREFIX) ? animation.substring(PREFIX.length()) : animation;
    }

    @Override
    protected double adjustTick(double tick) {
        double localTick = super.adjustTick(tick);
        String animation = name(animatable.getCombatAnimation());
        // Fractional part of the incoming tick: 12.75 gives 0.75. It is added to the whole-tick
        // counts below.
        double partialTick = tick - Math.floor(tick);
        // The clock restarts whenever form, action or animation changes.
        long identity = ((long) animatable.getPhysicalForm().ordinal() << 48) | ((long) animatable.getCombatAction().ordinal() << 32)
                | Integer.toUnsignedLong(animation.hashCode());
        // identity puts the form ordinal above bit 48, the action ordinal above bit 32 and the
        // name hash in the low 32 bits; form 1, action 2 and hash 5 give 0x0001000200000005.
        // sample gets the action ticks and f_19797_ plus the partial tick.
        double actionTick = actionClock.sample(identity, animatable.getCombatActionTicks(), animatable.f_19797_ + partialTick);
        // Idle and walk, and transitions, use Geckolib's own tick; combat animations follow the action clock.
        if (animation.equals("idle") || animation.equals("walk")
                || getAnimationState() == State.TRANSITIONING || getAnimationState() == State.STOPPED) {
            return localTick;
        }
        // Counts up as f_20916_ falls: at 7 with partial 0.4 the tick is 3.4, and from 10 upward
        // only the partial tick remains.
        if (animation.equals("hurt")) {
            return Math.max(0, 10 - animatable.f_20916_) + partialTick;
        }
        // Holds the first frame for 30 action ticks and then plays: action tick 45 maps to 15.
        if (animation.equals("third_transform")) {
            return Math.max(0.0, actionTick - 30.0);
        }
        // Passes 24 and 40 to loopPhase with the action tick; incapacitated and recovery below
        // pass 0 with 80 and 60.
        if (animation.equals("absorb")) {
            return ServerAnimationClock.loopPhase(actionTick, 24.0, 40.0);
        }
        if (animation.equals("incapacitated")) {
            return ServerAnimationClock.loopPhase(actionTick, 0.0, 80.0);
        }
        if (animation.equals("recovery")) {
            return ServerAnimationClock.loopPhase(actionTick, 0.0, 60.0);
        }
        // Every other name, including unmapped ones that play idle, uses the action tick directly.
        return actionTick;
    }
}
