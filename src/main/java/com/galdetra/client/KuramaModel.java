/*
 * Points the GeckoLib model for `KuramaEntity` at fixed geometry, texture and animation resources
 * in the galdetra namespace. Each getter ignores its entity argument, so every Kurama shares the
 * same three assets.
 */
package com.galdetra.client;

import com.galdetra.KuramaEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class KuramaModel extends GeoModel<KuramaEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("galdetra", "geo/kurama.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/kurama.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("galdetra", "animations/kurama.animation.json");

    @Override
    public ResourceLocation getModelResource(KuramaEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(KuramaEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(KuramaEntity animatable) {
        return ANIMATION;
    }
}
