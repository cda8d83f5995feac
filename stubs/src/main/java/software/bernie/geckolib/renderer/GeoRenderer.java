// Stand-in for GeckoLib 4 (1.20.1): software.bernie.geckolib.renderer.GeoRenderer, as the mod uses it. Not the real class.
package software.bernie.geckolib.renderer;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();

    T getAnimatable();

    default ResourceLocation getTextureLocation(T animatable) { return getGeoModel().getTextureResource(animatable); }
}
