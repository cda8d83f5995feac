/*
 * Renders Gamabunta through GeckoLib using GamabuntaModel, with scale and shadow radius taken from
 * GiantSummonSize.
 */
package com.galdetra.client;

import com.galdetra.GamabuntaEntity;
import com.galdetra.GiantSummonSize;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class GamabuntaRenderer extends GeoEntityRenderer<GamabuntaEntity> {
    public GamabuntaRenderer(EntityRendererProvider.Context context) {
        super(context, new GamabuntaModel());
        withScale(GiantSummonSize.GAMABUNTA_SCALE);
        // f_114477_ is set after super, so it overrides the parent's value.
        this.f_114477_ = GiantSummonSize.Summon.GAMABUNTA.shadowRadius();
    }
}
