// Stand-in for GeckoLib 4: software.bernie.geckolib.animatable.GeoItem, as the mod uses it. Not the real class.
package software.bernie.geckolib.animatable;

public interface GeoItem extends software.bernie.geckolib.core.animatable.GeoAnimatable {
}
