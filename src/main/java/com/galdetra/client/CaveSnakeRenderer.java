/*
 * Draws cave snake entities with a GeckoLib model, picking one of six coloured textures by the
 * entity's variant while sharing a single geometry and animation file. The renderer applies a 7x
 * scale and sets f_114477_ to 4.0F at construction.
 */
package com.galdetra.client;

import com.galdetra.CaveSnakeEntity;

import java.util.Arrays;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class CaveSnakeRenderer extends GeoEntityRenderer<CaveSnakeEntity> {
    public CaveSnakeRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        withScale(7.0F);
        f_114477_ = 4.0F;
    }

    private static final class Model extends GeoModel<CaveSnakeEntity> {
        private static final ResourceLocation GEO = resource("geo/aoda.geo.json");
        private static final ResourceLocation ANIMATION =
                resource("animations/aoda.animation.json");
        /**
         * Builds paths in array order, so variant 0 is cave_snake_green.png and variant 3 is
         * cave_snake_gold.png.
         */
        private static final ResourceLocation[] TEXTURES = Arrays.stream(
                        new String[]{"green", "red", "purple", "gold", "black", "white"}
                ).map(color -> resource("textures/entity/cave_snake_" + color + ".png"))
                .toArray(ResourceLocation[]::new);

        private static ResourceLocation resource(String path) {
            return new ResourceLocation("galdetra", path);
        }

        @Override
        public ResourceLocation getModelResource(CaveSnakeEntity entity) {
            return GEO;
        }

        @Override
        public ResourceLocation getTextureResource(CaveSnakeEntity entity) {
            // getVariant() must be in 0..5. Any other value throws ArrayIndexOutOfBoundsException.
            return TEXTURES[entity.getVariant()];
        }

        @Override
        public ResourceLocation getAnimationResource(CaveSnakeEntity entity) {
            return ANIMATION;
        }
    }
}
