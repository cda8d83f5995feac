/*
 * Gives GeckoLib fixed model, texture and animation resource paths for the white snake sage
 * entity. The same three locations are returned for every entity instance, so every sage is drawn
 * and animated from the same files.
 */
package com.galdetra.client;

import com.galdetra.WhiteSnakeSageEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class WhiteSnakeSageModel extends GeoModel<WhiteSnakeSageEntity> {
    /**
     * Paths in the galdetra namespace for the geometry JSON, the skin PNG and the animation JSON.
     */
    private static final ResourceLocation MODEL = new ResourceLocation("galdetra", "geo/white_snake_sage.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/white_snake_sage.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("galdetra", "animations/white_snake_sage.animation.json");

    @Override
    public ResourceLocation getModelResource(WhiteSnakeSageEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(WhiteSnakeSageEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(WhiteSnakeSageEntity entity) {
        return ANIMATION;
    }
}
