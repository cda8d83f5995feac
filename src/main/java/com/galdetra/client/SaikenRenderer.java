/*
 * Renders the Saiken entity through GeckoLib with SaikenModel, taking the model scale and the
 * value for f_114477_ from the Saiken giant-form scale entry.
 */
package com.galdetra.client;

import com.galdetra.GiantFormScale;
import com.galdetra.SaikenEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class SaikenRenderer extends GeoEntityRenderer<SaikenEntity> {
    public SaikenRenderer(EntityRendererProvider.Context context) {
        super(context, new SaikenModel());
        withScale(GiantFormScale.Beast.SAIKEN.modelScale());
        f_114477_ = GiantFormScale.Beast.SAIKEN.shadowRadius();
    }
}
