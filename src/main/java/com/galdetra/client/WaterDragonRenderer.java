/*
 * Renders the water dragon entity entirely through the shared DragonBulletRenderer, adding no
 * behaviour of its own.
 */
package com.galdetra.client;

import com.galdetra.WaterDragonEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class WaterDragonRenderer extends DragonBulletRenderer<WaterDragonEntity> {
    public WaterDragonRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
