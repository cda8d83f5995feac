/*
 * Renders the Chomei entity through GeckoLib with ChomeiModel, taking the model scale and the
 * shadow radius from the CHOMEI entry of GiantFormScale.
 */
package com.galdetra.client;

import com.galdetra.ChomeiEntity;
import com.galdetra.GiantFormScale;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** GeckoLib renderer for {@link com.galdetra.ChomeiEntity} — see
 *  {@link ChomeiModel}. */
public final class ChomeiRenderer extends GeoEntityRenderer<ChomeiEntity> {

    public ChomeiRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ChomeiModel());
        withScale(GiantFormScale.Beast.CHOMEI.modelScale());
        this.f_114477_ = GiantFormScale.Beast.CHOMEI.shadowRadius();
    }
}
