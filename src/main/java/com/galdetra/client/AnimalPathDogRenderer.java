/*
 * Draws the dog mob through GeckoLib, using an anonymous GeoModel whose three getters ignore the
 * entity and return fixed galdetra paths for geometry, texture and animation. Scale and f_114477_
 * are set once in the constructor, and rotation and rendering are left to the inherited
 * GeoEntityRenderer.
 */
package com.galdetra.client;

import com.galdetra.AnimalPathDogEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class AnimalPathDogRenderer extends GeoEntityRenderer<AnimalPathDogEntity> {
    public AnimalPathDogRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>() {
            private final ResourceLocation model = new ResourceLocation("galdetra",
                    "geo/animal_path_dog.geo.json");
            private final ResourceLocation texture = new ResourceLocation("galdetra",
                    "textures/entity/animal_path_dog.png");
            private final ResourceLocation animation = new ResourceLocation("galdetra",
                    "animations/animal_path_dog.animation.json");

            @Override
            public ResourceLocation getModelResource(AnimalPathDogEntity ignored) {
                return model;
            }

            @Override
            public ResourceLocation getTextureResource(AnimalPathDogEntity ignored) {
                return texture;
            }

            @Override
            public ResourceLocation getAnimationResource(AnimalPathDogEntity ignored) {
                return animation;
            }
        });
        // Both values are plain constants applied to every dog, and f_114477_ is a separate field
        // from the model scale, so changing one leaves the other as it is.
        this.withScale(3.812892F);
        this.f_114477_ = 3.4316027F;
    }
}
