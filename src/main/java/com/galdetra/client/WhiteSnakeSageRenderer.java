/*
 * Renders the white snake sage through GeckoLib using WhiteSnakeSageModel, scaled about 6.26 in
 * width and 6.55 in height by withScale, with f_114477_ set to 5.5.
 */
package com.galdetra.client;

import com.galdetra.WhiteSnakeSageEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class WhiteSnakeSageRenderer extends GeoEntityRenderer<WhiteSnakeSageEntity> {
    public WhiteSnakeSageRenderer(EntityRendererProvider.Context context) {
        super(context, new WhiteSnakeSageModel());
        this.withScale(6.26087F, 6.5454545F);
        this.f_114477_ = 5.5F;
    }
}
