/*
 * Draws the God Tree through GeckoLib with an inline model whose geometry, texture and animation
 * locations are fixed for the renderer's lifetime. f_114477_ is set to zero, and m_7860_ is
 * overridden to return a zero vector whatever entity or partial tick it is given.
 */
package com.galdetra.client;

import com.galdetra.GodTreeEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class GodTreeRenderer extends GeoEntityRenderer<GodTreeEntity> {
    public GodTreeRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>() {
            private final ResourceLocation geometry = new ResourceLocation("galdetra",
                    "geo/god_tree_shinju.geo.json");
            private final ResourceLocation texture = new ResourceLocation("galdetra",
                    "textures/entity/god_tree_shinju.png");
            private final ResourceLocation animations = new ResourceLocation("galdetra",
                    "animations/god_tree_shinju.animation.json");

            @Override public ResourceLocation getModelResource(GodTreeEntity entity) {
                return geometry;
            }

            @Override public ResourceLocation getTextureResource(GodTreeEntity entity) {
                return texture;
            }

            @Override public ResourceLocation getAnimationResource(GodTreeEntity entity) {
                return animations;
            }
        });
        // withScale multiplies the model by 6 on every axis, the same call the other GeckoLib
        // renderers here feed with 2.5 or a GiantFormScale value.
        withScale(6F);
        this.f_114477_ = 0F;
    }

    @Override
    public Vec3 m_7860_(GodTreeEntity entity, float partialTick) {
        return new Vec3(0.0, 0.0, 0.0);
    }
}
