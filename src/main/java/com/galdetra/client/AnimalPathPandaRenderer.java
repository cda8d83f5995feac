/*
 * Draws the panda mob through GeckoLib, using an anonymous GeoModel that ignores its entity
 * argument and returns fixed galdetra paths for geometry, texture and animation. The constructor
 * sets scale 3.0 and f_114477_ to 2.0, and the rotation override applies one turn of 180 minus
 * entity.m_146908_() in place of the inherited rotation.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.AnimalPathPandaEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class AnimalPathPandaRenderer extends GeoEntityRenderer<AnimalPathPandaEntity> {
    public AnimalPathPandaRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>() {
            private final ResourceLocation model = new ResourceLocation("galdetra",
                    "geo/animal_path_panda.geo.json");
            private final ResourceLocation texture = new ResourceLocation("galdetra",
                    "textures/entity/animal_path_panda.png");
            private final ResourceLocation animation = new ResourceLocation("galdetra",
                    "animations/animal_path_panda.animation.json");

            @Override
            public ResourceLocation getModelResource(AnimalPathPandaEntity ignored) {
                return model;
            }

            @Override
            public ResourceLocation getTextureResource(AnimalPathPandaEntity ignored) {
                return texture;
            }

            @Override
            public ResourceLocation getAnimationResource(AnimalPathPandaEntity ignored) {
                return animation;
            }
        });
        // Scale and f_114477_ are independent: the model is enlarged threefold while f_114477_
        // stays at 2.0.
        this.withScale(3.0F);
        this.f_114477_ = 2.0F;
    }

    @Override
    protected void applyRotations(AnimalPathPandaEntity entity, PoseStack poseStack, float ageInTicks,
            float rotationYaw, float partialTick) {
        // With no super call, ageInTicks, rotationYaw and partialTick are ignored; m_146908_() of
        // 0 gives a 180-degree turn.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.m_146908_()));
    }
}
