/*
 * Renders the wind dragon entity entirely through the shared DragonBulletRenderer, adding no
 * behaviour of its own.
 */
package com.galdetra.client;

import com.galdetra.WindDragonEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class WindDragonRenderer extends DragonBulletRenderer<WindDragonEntity> {
    public WindDragonRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
