package com.galdetra.client;

import com.galdetra.ShukakuEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Every Shukaku uses the same geometry, texture and animation files. These paths must match the
 * asset files under the galdetra namespace.
 */
public final class ShukakuModel extends GeoModel<ShukakuEntity>
{
    private static final ResourceLocation MODEL = new ResourceLocation("galdetra",
        "geo/shukaku.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra",
        "textures/entity/shukaku.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("galdetra",
        "animations/shukaku.animation.json");

    @Override
    public ResourceLocation getModelResource(ShukakuEntity entity)
    {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ShukakuEntity entity)
    {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ShukakuEntity entity)
    {
        return ANIMATION;
    }
}
