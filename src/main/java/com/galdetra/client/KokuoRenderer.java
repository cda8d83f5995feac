/*
 * Sets up the GeckoLib renderer for Kokuo, using the KOKUO entry of GiantFormScale for both size
 * and shadow.
 */
package com.galdetra.client;

import com.galdetra.GiantFormScale;
import com.galdetra.KokuoEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Kokuo renderer; model scale and shadow radius come from `GiantFormScale`. */
public final class KokuoRenderer extends GeoEntityRenderer<KokuoEntity> {

    public KokuoRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new KokuoModel());
        this.withScale(GiantFormScale.Beast.KOKUO.modelScale());
        // Assigned after the super constructor, replacing whatever value that constructor set.
        this.f_114477_ = GiantFormScale.Beast.KOKUO.shadowRadius();
    }
}
