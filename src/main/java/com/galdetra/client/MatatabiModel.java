/*
 * Gives GeckoLib fixed model, texture and animation resources for Matatabi. All three lookups
 * ignore the entity passed in, so every instance and every state shares the same assets.
 */
package com.galdetra.client;

import com.galdetra.MatatabiEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class MatatabiModel extends GeoModel<MatatabiEntity> {
	private static final ResourceLocation MODEL =
			new ResourceLocation("galdetra", "geo/matatabi.geo.json");
	private static final ResourceLocation TEXTURE =
			new ResourceLocation("galdetra", "textures/entity/matatabi.png");
	private static final ResourceLocation ANIMATION =
			new ResourceLocation("galdetra", "animations/matatabi.animation.json");

	@Override
	public ResourceLocation getModelResource(MatatabiEntity object) {
		return MODEL;
	}

	@Override
	public ResourceLocation getTextureResource(MatatabiEntity object) {
		return TEXTURE;
	}

	@Override
	public ResourceLocation getAnimationResource(MatatabiEntity animatable) {
		return ANIMATION;
	}
}
