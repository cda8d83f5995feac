/*
 * Draws Gyuki through GeckoLib with GyukiModel, taking model scale and f_114477_ from the GYUKI
 * entry of GiantFormScale.Beast, as GedoMazoRenderer does for its own entry.
 */
package com.galdetra.client;

import com.galdetra.GiantFormScale;
import com.galdetra.GyukiEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class GyukiRenderer extends GeoEntityRenderer<GyukiEntity> {
    public GyukiRenderer(EntityRendererProvider.Context context) {
        super(context, new GyukiModel());
        withScale(GiantFormScale.Beast.GYUKI.modelScale());
        this.f_114477_ = GiantFormScale.Beast.GYUKI.shadowRadius();
    }
}
