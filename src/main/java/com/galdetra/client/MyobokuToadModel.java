/*
 * GeckoLib model for the Myoboku toad: every toad shares one geometry file and one animation file,
 * and the texture is chosen by the entity's variant number.
 */
package com.galdetra.client;

import com.galdetra.MyobokuToadEntity;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class MyobokuToadModel extends GeoModel<MyobokuToadEntity> {
    private static final ResourceLocation MODEL = resource("geo/myoboku_toad.geo.json");
    private static final ResourceLocation ANIMATION = resource("animations/myoboku_toad.animation.json");
    /**
     * Array position is the variant value, so variant 0 is green and 5 is white. A variant outside
     * 0–5 throws ArrayIndexOutOfBoundsException.
     */
    private static final ResourceLocation[] TEXTURES = Arrays.stream(new String[]{"green", "red", "purple", "gold", "black", "white"})
            .map(color -> resource("textures/entity/myoboku_toad_" + color + ".png")).toArray(ResourceLocation[]::new);
    private static ResourceLocation resource(String path) { return new ResourceLocation("galdetra", path); }

    @Override public ResourceLocation getModelResource(MyobokuToadEntity animatable) { return MODEL; }
    /**
     * Looked up on each call, so a variant change takes effect on the next frame.
     */
    @Override public ResourceLocation getTextureResource(MyobokuToadEntity animatable) { return TEXTURES[animatable.getVariant()]; }
    @Override public ResourceLocation getAnimationResource(MyobokuToadEntity animatable) { return ANIMATION; }
}
