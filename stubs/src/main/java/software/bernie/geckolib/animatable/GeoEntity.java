// Stand-in for GeckoLib 4: software.bernie.geckolib.animatable.GeoEntity, as the mod uses it. Not the real class.
package software.bernie.geckolib.animatable;

public interface GeoEntity extends software.bernie.geckolib.core.animatable.GeoAnimatable {
}
