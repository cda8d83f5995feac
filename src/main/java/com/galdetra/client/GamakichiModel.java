/*
 * Gives GeckoLib fixed geometry, texture and animation locations for Gamakichi, created once and
 * returned whatever entity is passed.
 */
package com.galdetra.client;

import com.galdetra.GamakichiEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * The same three files are used for every entity, all under the galdetra namespace.
 */
public final class GamakichiModel extends GeoModel<GamakichiEntity> {
    /**
     * Each path is relative to the galdetra namespace; a moved or renamed asset needs its constant
     * updated here.
     */
    private static final ResourceLocation MODEL = new ResourceLocation("galdetra", "geo/gamakichi.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/gamakichi.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("galdetra", "animations/gamakichi.animation.json");
    @Override public ResourceLocation getModelResource(GamakichiEntity entity) { return MODEL; }
    @Override public ResourceLocation getTextureResource(GamakichiEntity entity) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(GamakichiEntity entity) { return ANIMATION; }
}
