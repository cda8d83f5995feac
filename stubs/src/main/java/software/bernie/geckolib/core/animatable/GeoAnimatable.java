// Stand-in for GeckoLib 4: software.bernie.geckolib.core.animatable.GeoAnimatable, as the mod uses it. Not the real class.
package software.bernie.geckolib.core.animatable;

public interface GeoAnimatable {
}
