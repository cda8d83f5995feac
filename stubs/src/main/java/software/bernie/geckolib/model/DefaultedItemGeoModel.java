// Stand-in for GeckoLib 4: software.bernie.geckolib.model.DefaultedItemGeoModel, as the mod uses it. Not the real class.
package software.bernie.geckolib.model;

public class DefaultedItemGeoModel<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.model.DefaultedGeoModel<T> {
}
