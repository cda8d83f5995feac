// Stand-in for GeckoLib 4 (1.20.1): software.bernie.geckolib.model.DefaultedGeoModel, as the mod uses it. Not the real class.
// Derives the model, texture and animation paths from one asset path under its subtype folder.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public abstract class DefaultedGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private ResourceLocation modelPath, texturePath, animationsPath;

    public DefaultedGeoModel(ResourceLocation assetSubpath) {
        this.modelPath = path("geo", assetSubpath, ".geo.json");
        this.texturePath = path("textures", assetSubpath, ".png");
        this.animationsPath = path("animations", assetSubpath, ".animation.json");
    }

    protected abstract String subtype();

    private ResourceLocation path(String base, ResourceLocation asset, String extension) {
        return new ResourceLocation(asset.m_135827_(), base + "/" + subtype() + "/" + asset.m_135815_() + extension);
    }

    public DefaultedGeoModel<T> withAltModel(ResourceLocation altPath) { modelPath = path("geo", altPath, ".geo.json"); return this; }

    public DefaultedGeoModel<T> withAltAnimations(ResourceLocation altPath) { animationsPath = path("animations", altPath, ".animation.json"); return this; }

    public DefaultedGeoModel<T> withAltTexture(ResourceLocation altPath) { texturePath = path("textures", altPath, ".png"); return this; }

    @Override public ResourceLocation getModelResource(T animatable) { return modelPath; }

    @Override public ResourceLocation getTextureResource(T animatable) { return texturePath; }

    @Override public ResourceLocation getAnimationResource(T animatable) { return animationsPath; }
}
