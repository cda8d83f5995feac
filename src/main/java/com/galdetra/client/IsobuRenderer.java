/*
 * Renders Isobu through GeckoLib with IsobuModel, taking both model scale and shadow radius from
 * the ISOBU entry of GiantFormScale.
 */
package com.galdetra.client;

import com.galdetra.GiantFormScale;
import com.galdetra.IsobuEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class IsobuRenderer extends GeoEntityRenderer<IsobuEntity> {
    public IsobuRenderer(EntityRendererProvider.Context context) {
        super(context, new IsobuModel());
        withScale(GiantFormScale.Beast.ISOBU.modelScale());
        this.f_114477_ = GiantFormScale.Beast.ISOBU.shadowRadius();
    }
}
