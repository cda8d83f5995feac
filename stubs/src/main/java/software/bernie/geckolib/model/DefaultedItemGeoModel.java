// Stand-in for GeckoLib 4 (1.20.1): software.bernie.geckolib.model.DefaultedItemGeoModel, as the mod uses it. Not the real class.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class DefaultedItemGeoModel<T extends GeoAnimatable> extends DefaultedGeoModel<T> {
    public DefaultedItemGeoModel(ResourceLocation assetSubpath) { super(assetSubpath); }

    @Override protected String subtype() { return "item"; }
}
