/*
 * Maps the King of Hell entity to its GeckoLib geometry, texture and animation JSON files under
 * the galdetra namespace. KingOfHellRenderer hands an instance to GeoEntityRenderer, which calls
 * the three getters to load, texture and animate the model.
 */
package com.galdetra.client;

import com.galdetra.KingOfHellEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** GeckoLib model for the King of Hell. */
public final class KingOfHellModel extends GeoModel<KingOfHellEntity> {

    /**
     * Held as constants, so each getter call returns the same ResourceLocation instead of
     * allocating one per frame.
     */
    private static final ResourceLocation MODEL =
            new ResourceLocation("galdetra", "geo/king_of_hell.geo.json");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/king_of_hell.png");
    private static final ResourceLocation ANIMATION =
            new ResourceLocation("galdetra", "animations/king_of_hell.animation.json");

    @Override
    public ResourceLocation getModelResource(KingOfHellEntity e) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(KingOfHellEntity e) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(KingOfHellEntity e) { return ANIMATION; }
}
