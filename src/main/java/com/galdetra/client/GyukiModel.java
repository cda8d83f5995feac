/*
 * Supplies GeckoLib the same galdetra geometry, texture and animation for every Gyuki, ignoring
 * the entity passed in. The texture path matches the one GyukiTentacleRenderer draws its tentacles
 * with, so editing that image changes both.
 */
package com.galdetra.client;

import com.galdetra.GyukiEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class GyukiModel extends GeoModel<GyukiEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("galdetra",
            "geo/gyuki.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/gyuki.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("galdetra",
            "animations/gyuki.animation.json");

    @Override public ResourceLocation getModelResource(GyukiEntity animatable) {
        return MODEL;
    }

    @Override public ResourceLocation getTextureResource(GyukiEntity animatable) {
        return TEXTURE;
    }

    @Override public ResourceLocation getAnimationResource(GyukiEntity animatable) {
        return ANIMATION;
    }
}
