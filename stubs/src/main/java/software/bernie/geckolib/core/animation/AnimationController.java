// Stand-in for GeckoLib 4: software.bernie.geckolib.core.animation.AnimationController, as the mod uses it. Not the real class.
package software.bernie.geckolib.core.animation;

public class AnimationController<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
