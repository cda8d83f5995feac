package com.galdetra.client;

import com.galdetra.GiantFormScale;
import com.galdetra.SonGokuEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders Son Goku with the model scale and shadow radius from
 * {@link GiantFormScale.Beast#SON_GOKU}.
 */
public final class SonGokuRenderer extends GeoEntityRenderer<SonGokuEntity> {
    public SonGokuRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SonGokuModel());
        // Both scale and f_114477_ come from the same Beast entry, so size and shadow stay in
        // step.
        withScale(GiantFormScale.Beast.SON_GOKU.modelScale());
        f_114477_ = GiantFormScale.Beast.SON_GOKU.shadowRadius();
    }
}
