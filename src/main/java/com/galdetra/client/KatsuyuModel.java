/*
 * Supplies GeckoLib with the geometry, texture and animation files for the Katsuyu entity. Each
 * getter ignores its entity argument and returns the same fixed resource, so every Katsuyu
 * instance shares these three assets whatever size its renderer draws it at.
 */
package com.galdetra.client;

import com.galdetra.KatsuyuEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class KatsuyuModel extends GeoModel<KatsuyuEntity> {

    private static final ResourceLocation MODEL =
            new ResourceLocation("galdetra", "geo/katsuyu.geo.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/katsuyu.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("galdetra", "animations/katsuyu.animation.json");

    @Override
    public ResourceLocation getModelResource(KatsuyuEntity e) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(KatsuyuEntity e) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(KatsuyuEntity e) { return ANIMATION; }
}
