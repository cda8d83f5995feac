/*
 * Gives GeckoLib the same manda geometry, texture and animation paths that SnakeTechniqueModel
 * uses, typed here for MandaEntity. Each getter ignores its argument and returns a shared
 * constant, and no bone is changed per frame.
 */
package com.galdetra.client;

import com.galdetra.MandaEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class SummonedSnakeModel extends GeoModel<MandaEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("galdetra", "geo/manda.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/manda.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("galdetra", "animations/manda.animation.json");

    @Override
    public ResourceLocation getModelResource(MandaEntity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(MandaEntity animatable) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(MandaEntity animatable) { return ANIMATION; }
}
