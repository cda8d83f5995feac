package com.galdetra.client;

import com.galdetra.GiantSummonSize;
import com.galdetra.KatsuyuEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class KatsuyuRenderer extends GeoEntityRenderer<KatsuyuEntity> {

    /** Renderer for both the small and giant instances; the geometry is scaled by
     *  {@code geomScale} and the shadow follows it. */
    public KatsuyuRenderer(EntityRendererProvider.Context ctx, float geomScale) {
        super(ctx, new KatsuyuModel());
        // The shadow check uses exact float equality. Only a geomScale equal to GIANT_SCALE gets
        // the GiantSummonSize radius, and 1.0 gives 0.6.
        this.withScale(geomScale);
        // The giant instance uses Katsuyu's footprint from GiantSummonSize;
        // otherwise the shadow scales with the geometry.
        this.f_114477_ = geomScale == KatsuyuEntity.GIANT_SCALE
                ? GiantSummonSize.Summon.KATSUYU.shadowRadius()
                : 0.6F * geomScale;
    }
}
