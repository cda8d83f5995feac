/*
 * Draws every Gamamaru through GeckoLib with a new GamamaruModel, at 2.5 times model scale and
 * with f_114477_ set to 1.65.
 */
package com.galdetra.client;

import com.galdetra.GamamaruEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class GamamaruRenderer extends GeoEntityRenderer<GamamaruEntity> {
    public GamamaruRenderer(EntityRendererProvider.Context context) {
        super(context, new GamamaruModel());
        withScale(2.5F);
        this.f_114477_ = 1.65F;
    }
}
