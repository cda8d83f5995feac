/*
 * Gives GeckoLib fixed geometry, texture and animation paths for the aoda entity, held in static
 * constants.
 */
package com.galdetra.client;

import com.galdetra.AodaEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class AodaModel extends GeoModel<AodaEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("galdetra", "geo/aoda.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/aoda.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("galdetra", "animations/aoda.animation.json");
    /**
     * Each getter ignores its animatable, so every instance shares the same three resources.
     */
    @Override public ResourceLocation getModelResource(AodaEntity animatable) { return MODEL; }
    @Override public ResourceLocation getTextureResource(AodaEntity animatable) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(AodaEntity animatable) { return ANIMATION; }
}
