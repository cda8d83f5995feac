package com.galdetra.client;

import com.galdetra.GamamaruEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Every GamamaruEntity shares these three fixed resources, all under the galdetra namespace, so
 * no entity state can change the model, texture or animation.
 */
public final class GamamaruModel extends GeoModel<GamamaruEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("galdetra", "geo/gamamaru.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/gamamaru.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("galdetra", "animations/gamamaru.animation.json");

    @Override public ResourceLocation getModelResource(GamamaruEntity animatable) { return MODEL; }
    @Override public ResourceLocation getTextureResource(GamamaruEntity animatable) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(GamamaruEntity animatable) { return ANIMATION; }
}
