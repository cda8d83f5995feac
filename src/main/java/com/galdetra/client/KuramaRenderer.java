/*
 * Draws `KuramaEntity` through GeckoLib with `KuramaModel`, using the model scale and shadow
 * radius that `GiantFormScale.Beast.KURAMA` provides.
 */
package com.galdetra.client;

import com.galdetra.GiantFormScale;
import com.galdetra.KuramaEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class KuramaRenderer extends GeoEntityRenderer<KuramaEntity> {
    public KuramaRenderer(EntityRendererProvider.Context context) {
        super(context, new KuramaModel());
        withScale(GiantFormScale.Beast.KURAMA.modelScale());
        f_114477_ = GiantFormScale.Beast.KURAMA.shadowRadius();
    }
}
