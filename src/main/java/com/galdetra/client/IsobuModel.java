/*
 * Points GeckoLib at the geometry, texture and animation files used to draw Isobu.
 */
package com.galdetra.client;

import com.galdetra.IsobuEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Every IsobuEntity uses the same three resources, all in the galdetra namespace. The
 * animatable argument is ignored.
 */
public final class IsobuModel extends GeoModel<IsobuEntity> {
    /**
     * Each location is built once as a constant, so every getter returns the same instance on
     * every call.
     */
    private static final ResourceLocation MODEL =
            new ResourceLocation("galdetra", "geo/isobu.geo.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/isobu.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("galdetra", "animations/isobu.animation.json");

    @Override
    public ResourceLocation getModelResource(IsobuEntity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(IsobuEntity animatable) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(IsobuEntity animatable) { return ANIMATION; }
}
