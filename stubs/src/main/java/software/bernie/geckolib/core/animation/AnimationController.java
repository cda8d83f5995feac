// Stand-in for GeckoLib 4 (1.20.1): software.bernie.geckolib.core.animation.AnimationController, as the mod uses it. Not the real class.
// Runs its predicate when processed, keeps the animation it was told to play (or a triggered one),
// and its state: TRANSITIONING for transitionLength ticks after a change, then RUNNING; STOPPED on STOP.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    public enum State { RUNNING, TRANSITIONING, PAUSED, STOPPED }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected int transitionLength;
    protected RawAnimation currentRawAnimation;
    protected RawAnimation triggeredAnimation;
    protected State animationState = State.STOPPED;
    protected double tickOffset;
    protected boolean shouldResetTick = true;
    protected double lastTick;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() { return name; }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) return false;
        triggeredAnimation = animation;
        if (animationState == State.STOPPED) animationState = State.TRANSITIONING;
        shouldResetTick = true;
        return true;
    }

    public void setAnimation(RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) { stop(); return; }
        // The animation is taken as is here; GeckoLib builds its queue from the last rendered
        // model and stops the controller when it has no model or cannot build the queue.
        if (!animation.equals(currentRawAnimation) || animationState == State.STOPPED) {
            currentRawAnimation = animation;
            animationState = State.TRANSITIONING;
            shouldResetTick = true;
        }
    }

    public RawAnimation getCurrentRawAnimation() { return triggeredAnimation != null ? triggeredAnimation : currentRawAnimation; }

    public RawAnimation getTriggeredAnimation() { return triggeredAnimation; }

    /**
     * Clearing the animation here makes the next setAnimation restart it; GeckoLib instead flags
     * the animation for reload.
     */
    public void forceAnimationReset() { currentRawAnimation = null; }

    public void stop() { animationState = State.STOPPED; triggeredAnimation = null; }

    public State getAnimationState() { return animationState; }

    public void transitionLength(int ticks) { transitionLength = ticks; }

    /** Runs the predicate (unless a triggered animation plays) and advances the state for this tick. */
    public void process(AnimationState<T> state, double tick) {
        state.withController(this);
        // A triggered animation plays here until stop() clears it; in GeckoLib it ends on its own
        // when it finishes.
        if (triggeredAnimation == null && stateHandler.handle(state) == PlayState.STOP) { stop(); return; }
        if (shouldResetTick) { tickOffset = tick; shouldResetTick = false; }
        lastTick = adjustTick(tick);
        if (animationState == State.TRANSITIONING && lastTick >= transitionLength) {
            animationState = State.RUNNING;
            tickOffset = tick;
            lastTick = adjustTick(tick);
        }
    }

    protected double adjustTick(double tick) { return Math.max(tick - tickOffset, 0); }
}
