/*
 * GeckoLib controller for the god tree that picks the absorb animation first, then bloom, then the
 * looping idle, from the entity's flags. While bloom or absorb is playing, it replaces the locally
 * advanced animation time with a tick sampled from a ServerAnimationClock, so these play-and-hold
 * animations track the server's timing.
 */
package com.galdetra;

import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

public final class GodTreeAnimationController extends AnimationController<GodTreeEntity> {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.god_tree.idle");
    private static final RawAnimation BLOOM = RawAnimation.begin().thenPlayAndHold("animation.god_tree.bloom");
    private static final RawAnimation ABSORB = RawAnimation.begin().thenPlayAndHold("animation.god_tree.absorb");

    private final ServerAnimationClock clock = new ServerAnimationClock();

    public GodTreeAnimationController(GodTreeEntity tree) {
        // A transition length of 0 switches animations at once, and absorbing wins when both flags
        // are set.
        super(tree, "shinju", 0, state -> state.setAndContinue(
                state.getAnimatable().isAbsorbing() ? ABSORB
                        : state.getAnimatable().isBlooming() ? BLOOM : IDLE));
    }

    // Blooming and absorbing follow the server-synced clock; everything else uses the local tick.
    @Override
    protected double adjustTick(double animationTime) {
        double localTick = super.adjustTick(animationTime);
        // The clock is fed the bloom tick count while blooming, otherwise the general animation
        // ticks, plus the entity's tick count with the fractional part of animationTime as a
        // partial tick.
        double serverTick = this.clock.sample(this.animatable.animationIdentity(),
                this.animatable.isBlooming()
                        ? this.animatable.getBloomAnimationTicks()
                        : this.animatable.getAnimationTicks(),
                this.animatable.f_19797_ + animationTime - Math.floor(animationTime));
        // The local tick is kept while GeckoLib is transitioning or stopped and whenever the tree
        // is idle.
        return this.getAnimationState() == State.TRANSITIONING || this.getAnimationState() == State.STOPPED
                || (!this.animatable.isAbsorbing() && !this.animatable.isBlooming()) ? localTick : serverTick;
    }
}
