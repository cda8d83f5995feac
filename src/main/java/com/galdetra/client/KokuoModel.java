/*
 * Supplies GeckoLib with fixed geometry, texture and animation resources for Kokuo, returning the
 * same three locations whatever entity is passed.
 */
package com.galdetra.client;

import com.galdetra.KokuoEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** GeckoLib model for Kokuo. */
public final class KokuoModel extends GeoModel<KokuoEntity> {

    /**
     * All three locations are in the galdetra namespace and are resolved by GeckoLib when it asks
     * for them.
     */
    private static final ResourceLocation MODEL = new ResourceLocation(
            "galdetra", "geo/kokuo.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "galdetra", "textures/entity/kokuo.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation(
            "galdetra", "animations/kokuo.animation.json");

    @Override
    public ResourceLocation getModelResource(KokuoEntity summon) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(KokuoEntity summon) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(KokuoEntity summon) {
        return ANIMATION;
    }
}
