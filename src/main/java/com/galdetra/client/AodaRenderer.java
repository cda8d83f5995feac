/*
 * Renders the aoda entity through GeckoLib with AodaModel, taking both scale and f_114477_ from
 * GiantSummonSize so the sizes are set in one place.
 */
package com.galdetra.client;

import com.galdetra.AodaEntity;
import com.galdetra.GiantSummonSize;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class AodaRenderer extends GeoEntityRenderer<AodaEntity> {
    public AodaRenderer(EntityRendererProvider.Context context) {
        super(context, new AodaModel());
        this.withScale(GiantSummonSize.AODA_SCALE);
        this.f_114477_ = GiantSummonSize.Summon.AODA.shadowRadius();
    }
}
