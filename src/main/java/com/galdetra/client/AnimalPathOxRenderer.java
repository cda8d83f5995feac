/*
 * Draws the ox mob through GeckoLib, using an anonymous GeoModel that returns the same galdetra
 * geometry, texture and animation paths for every entity, at scale 2.0 with f_114477_ set to 2.0.
 * Its only behavioural change is the rotation override, which turns the pose by 180 minus
 * entity.m_146908_() instead of running the inherited rotation logic.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.AnimalPathOxEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class AnimalPathOxRenderer extends GeoEntityRenderer<AnimalPathOxEntity> {
    public AnimalPathOxRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>() {
            private final ResourceLocation model = new ResourceLocation("galdetra",
                    "geo/animal_path_ox.geo.json");
            private final ResourceLocation texture = new ResourceLocation("galdetra",
                    "textures/entity/animal_path_ox.png");
            private final ResourceLocation animation = new ResourceLocation("galdetra",
                    "animations/animal_path_ox.animation.json");

            @Override
            public ResourceLocation getModelResource(AnimalPathOxEntity ignored) {
                return model;
            }

            @Override
            public ResourceLocation getTextureResource(AnimalPathOxEntity ignored) {
                return texture;
            }

            @Override
            public ResourceLocation getAnimationResource(AnimalPathOxEntity ignored) {
                return animation;
            }
        });
        this.withScale(2.0F);
        this.f_114477_ = 2.0F;
    }

    @Override
    protected void applyRotations(AnimalPathOxEntity entity, PoseStack poseStack, float ageInTicks,
            float rotationYaw, float partialTick) {
        // Super is not called, so this single turn about Axis.f_252436_ is the whole rotation
        // step; for m_146908_() of 30 the pose turns 150 degrees.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.m_146908_()));
    }
}
