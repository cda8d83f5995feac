/*
 * Renders Gamakichi through GeckoLib with GamakichiModel at 0.75 scale, setting field f_114477_ to
 * 0.55 after the super constructor.
 */
package com.galdetra.client;

import com.galdetra.GamakichiEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class GamakichiRenderer extends GeoEntityRenderer<GamakichiEntity> {
    public GamakichiRenderer(EntityRendererProvider.Context context) { super(context, new GamakichiModel()); withScale(.75F); this.f_114477_ = .55F; }
}
