/*
 * Renders FireDragonEntity with the shared DragonBulletRenderer and adds nothing of its own.
 */
package com.galdetra.client;

import com.galdetra.FireDragonEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class FireDragonRenderer extends DragonBulletRenderer<FireDragonEntity> {
    public FireDragonRenderer(EntityRendererProvider.Context context) { super(context); }
}
