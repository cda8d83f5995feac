/*
 * Renders ShukakuEntity through GeckoLib with ShukakuModel, taking both model scale and shadow
 * size from GiantFormScale's Shukaku entry, so they change there.
 */
package com.galdetra.client;

import com.galdetra.GiantFormScale;
import com.galdetra.ShukakuEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class ShukakuRenderer extends GeoEntityRenderer<ShukakuEntity>
{
    public ShukakuRenderer(EntityRendererProvider.Context context)
    {
        super(context, new ShukakuModel());

        this.withScale(GiantFormScale.Beast.SHUKAKU.modelScale());
        this.f_114477_ = GiantFormScale.Beast.SHUKAKU.shadowRadius();
    }
}
