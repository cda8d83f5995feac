/*
 * Supplies GeckoLib with fixed model, texture and animation locations for the Saiken entity. Each
 * getter ignores the entity passed in and returns the same shared ResourceLocation, so every
 * instance renders with identical assets.
 */
package com.galdetra.client;

import com.galdetra.SaikenEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class SaikenModel extends GeoModel<SaikenEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation(
            "galdetra", "geo/saiken.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "galdetra", "textures/entity/saiken.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation(
            "galdetra", "animations/saiken.animation.json");

    @Override public ResourceLocation getModelResource(SaikenEntity animatable) {
        return MODEL;
    }

    @Override public ResourceLocation getTextureResource(SaikenEntity animatable) {
        return TEXTURE;
    }

    @Override public ResourceLocation getAnimationResource(SaikenEntity animatable) {
        return ANIMATION;
    }
}
