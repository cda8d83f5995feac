/*
 * Answers GeckoLib's three resource lookups for SonGokuEntity with static constants and never
 * reads the entity argument. A per-entity look or animation would need these getters to change,
 * because the renderer only receives what they return.
 */
package com.galdetra.client;

import com.galdetra.SonGokuEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * The paths are fixed and shared by every Son Goku. They must match asset files under the
 * galdetra namespace.
 */
public final class SonGokuModel extends GeoModel<SonGokuEntity> {
    private static final ResourceLocation MODEL =
            new ResourceLocation("galdetra", "geo/son_goku.geo.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/son_goku.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("galdetra", "animations/son_goku.animation.json");

    @Override
    public ResourceLocation getModelResource(SonGokuEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SonGokuEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SonGokuEntity animatable) {
        return ANIMATION;
    }
}
