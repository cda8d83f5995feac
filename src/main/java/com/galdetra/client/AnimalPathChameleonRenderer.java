/*
 * Draws the chameleon mob through GeckoLib, using an anonymous GeoModel that returns the same
 * three galdetra resource paths for every entity, a 1.5 scale and f_114477_ set to 2.0. Nothing is
 * drawn while entity.m_20145_() is true, and the inherited rotation step is replaced by one turn
 * driven by entity.m_146908_().
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.AnimalPathChameleonEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class AnimalPathChameleonRenderer extends GeoEntityRenderer<AnimalPathChameleonEntity> {
    public AnimalPathChameleonRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>() {
            // Built once per renderer; the getters ignore their argument, so every chameleon
            // shares one model, texture and animation file.
            private final ResourceLocation model = new ResourceLocation("galdetra",
                    "geo/animal_path_chameleon.geo.json");
            private final ResourceLocation texture = new ResourceLocation("galdetra",
                    "textures/entity/animal_path_chameleon.png");
            private final ResourceLocation animation = new ResourceLocation("galdetra",
                    "animations/animal_path_chameleon.animation.json");

            @Override
            public ResourceLocation getModelResource(AnimalPathChameleonEntity ignored) {
                return model;
            }

            @Override
            public ResourceLocation getTextureResource(AnimalPathChameleonEntity ignored) {
                return texture;
            }

            @Override
            public ResourceLocation getAnimationResource(AnimalPathChameleonEntity ignored) {
                return animation;
            }
        });
        this.withScale(1.5F);
        this.f_114477_ = 2.0F;
    }

    @Override
    public void m_7392_(AnimalPathChameleonEntity entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // When this check fails there is no super call, so neither the model nor anything the base
        // renderer adds gets drawn.
        if (!entity.m_20145_()) {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }
    }

    @Override
    protected void applyRotations(AnimalPathChameleonEntity entity, PoseStack poseStack, float ageInTicks,
            float rotationYaw, float partialTick) {
        // Without a super call this turn is the whole rotation step, and rotationYaw, ageInTicks
        // and partialTick go unused; for example, m_146908_() of 90 gives a 90-degree turn about
        // Axis.f_252436_.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.m_146908_()));
    }
}
