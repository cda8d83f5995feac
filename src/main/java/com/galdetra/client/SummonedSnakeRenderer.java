package com.galdetra.client;

import com.galdetra.GiantSummonSize;
import com.galdetra.MandaEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Shares the Manda model; Manda's scale uses its own shadow radius, other
 * scales derive a capped shadow from the model scale.
 */
public final class SummonedSnakeRenderer extends GeoEntityRenderer<MandaEntity> {
    public SummonedSnakeRenderer(EntityRendererProvider.Context context, float modelScale) {
        super(context, new SummonedSnakeModel());
        withScale(modelScale);
        // Exact float comparison: only MANDA_SCALE itself uses Manda's shadow radius. Other scales
        // get 0.55*scale/0.385, so 0.77 gives 1.1. The 4.0 cap is reached at scale 2.8.
        f_114477_ = modelScale == GiantSummonSize.MANDA_SCALE
                ? GiantSummonSize.Summon.MANDA.shadowRadius()
                : Math.min(4.0f, 0.55f * modelScale / 0.385f);
    }
}
