/*
 * Draws Gedo Mazo through GeckoLib with an inline model that hands back the same three galdetra
 * resources for every entity, so entity state never changes geometry, texture or animation. Its
 * size comes from the GEDO_MAZO entry of GiantFormScale.Beast, so editing that shared entry
 * resizes this renderer.
 */
package com.galdetra.client;

import com.galdetra.GedoMazoEntity;
import com.galdetra.GiantFormScale;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class GedoMazoRenderer extends GeoEntityRenderer<GedoMazoEntity> {
    public GedoMazoRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>() {
            private final ResourceLocation model = new ResourceLocation("galdetra", "geo/gedo_mazo.geo.json");
            private final ResourceLocation texture = new ResourceLocation("galdetra", "textures/entity/gedo_mazo.png");
            private final ResourceLocation animation = new ResourceLocation("galdetra", "animations/gedo_mazo.animation.json");
            @Override public ResourceLocation getModelResource(GedoMazoEntity entity) { return model; }
            @Override public ResourceLocation getTextureResource(GedoMazoEntity entity) { return texture; }
            @Override public ResourceLocation getAnimationResource(GedoMazoEntity entity) { return animation; }
        });
        // modelScale feeds withScale and shadowRadius goes into f_114477_, so both values follow
        // one table entry.
        withScale(GiantFormScale.Beast.GEDO_MAZO.modelScale());
        this.f_114477_ = GiantFormScale.Beast.GEDO_MAZO.shadowRadius();
    }
}
