/*
 * Renders the wood dragon entirely through the shared DragonBulletRenderer behavior.
 */
package com.galdetra.client;

import com.galdetra.WoodDragonEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class WoodDragonRenderer extends DragonBulletRenderer<WoodDragonEntity> {
	public WoodDragonRenderer(EntityRendererProvider.Context context) {
		super(context);
	}
}
