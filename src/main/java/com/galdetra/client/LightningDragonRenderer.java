/*
 * Binds LightningDragonEntity to DragonBulletRenderer, passing the renderer context through and
 * adding nothing else.
 */
package com.galdetra.client;

import com.galdetra.LightningDragonEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class LightningDragonRenderer extends DragonBulletRenderer<LightningDragonEntity> {
    public LightningDragonRenderer(EntityRendererProvider.Context ctx) { super(ctx); }
}
