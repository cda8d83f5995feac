/*
 * Supplies GeckoLib with fixed resource locations for the Chomei entity. The same geometry,
 * texture and animation paths are returned for every instance, whatever the entity's state.
 */
package com.galdetra.client;

import com.galdetra.ChomeiEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** GeckoLib model for {@link com.galdetra.ChomeiEntity}: geometry,
 *  texture and animations from the mod's chomei resource files. */
public final class ChomeiModel extends GeoModel<ChomeiEntity> {

    /**
     * The locations are built once as constants, so each render call returns the same objects
     * instead of allocating new ones.
     */
    private static final ResourceLocation MODEL =
            new ResourceLocation("galdetra", "geo/chomei.geo.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/chomei.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("galdetra", "animations/chomei.animation.json");

    @Override
    public ResourceLocation getModelResource(ChomeiEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ChomeiEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ChomeiEntity entity) {
        return ANIMATION;
    }
}
