// Stand-in for GeckoLib 4: software.bernie.geckolib.core.animation.RawAnimation, as the mod uses it. Not the real class.
package software.bernie.geckolib.core.animation;

public class RawAnimation {
}
