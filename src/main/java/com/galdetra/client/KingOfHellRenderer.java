/*
 * Renders the King of Hell through GeckoLib using a new KingOfHellModel, with a fixed 2.5-block
 * shadow radius. The geometry is drawn at the model's own size.
 */
package com.galdetra.client;

import com.galdetra.KingOfHellEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renderer for the King of Hell boss. */
public final class KingOfHellRenderer extends GeoEntityRenderer<KingOfHellEntity> {

    public KingOfHellRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new KingOfHellModel());
        this.f_114477_ = 2.5F;
    }
}
