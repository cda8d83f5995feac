// Stand-in for GeckoLib 4: software.bernie.geckolib.model.GeoModel, as the mod uses it. Not the real class.
package software.bernie.geckolib.model;

public abstract class GeoModel<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
