// Stand-in for GeckoLib 4: software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache, as the mod uses it. Not the real class.
package software.bernie.geckolib.core.animatable.instance;

public class AnimatableInstanceCache {
}
