// Stand-in for GeckoLib 4: software.bernie.geckolib.core.animation.AnimatableManager, as the mod uses it. Not the real class.
package software.bernie.geckolib.core.animation;

public class AnimatableManager<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
    public static class ControllerRegistrar {
    }
}
