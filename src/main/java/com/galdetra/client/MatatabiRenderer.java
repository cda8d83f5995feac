/*
 * Draws Matatabi through GeckoLib with MatatabiModel. At construction it takes the model scale and
 * shadow radius from the MATATABI entry of GiantFormScale, so the two stay consistent.
 */
package com.galdetra.client;

import com.galdetra.GiantFormScale;
import com.galdetra.MatatabiEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class MatatabiRenderer extends GeoEntityRenderer<MatatabiEntity> {
	public MatatabiRenderer(EntityRendererProvider.Context context) {
		super(context, new MatatabiModel());
		this.withScale(GiantFormScale.Beast.MATATABI.modelScale());
		this.f_114477_ = GiantFormScale.Beast.MATATABI.shadowRadius();
	}
}
