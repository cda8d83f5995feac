// Stand-in for GeckoLib 4 (1.20.1): software.bernie.geckolib.core.animation.AnimatableManager, as the mod uses it. Not the real class.
// The controllers the animatable registers, by name, for one instance.
package software.bernie.geckolib.core.animation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(controller -> controllers.put(controller.getName(), (AnimationController<T>) controller)));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() { return Collections.unmodifiableMap(controllers); }

    /**
     * A null controller name matches no controller here; GeckoLib then tries each controller in
     * turn until one triggers the animation.
     */
    public void tryTriggerAnimation(String controllerName, String animName) {
        AnimationController<T> controller = controllers.get(controllerName);
        if (controller != null) controller.tryTriggerAnimation(animName);
    }

    /** Runs each controller's predicate for this tick (what rendering does in GeckoLib). */
    public void tick(T animatable, double tick, float partialTick, boolean isMoving) {
        for (AnimationController<T> controller : controllers.values())
            controller.process(new AnimationState<>(animatable, 0, 0, partialTick, isMoving), tick);
    }

    public static final class ControllerRegistrar {
        private final java.util.function.Consumer<AnimationController<?>> sink;

        ControllerRegistrar(java.util.function.Consumer<AnimationController<?>> sink) { this.sink = sink; }

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers) sink.accept(controller);
            return this;
        }
    }
}
