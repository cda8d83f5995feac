/*
 * Binds the earth dragon charge entity to the shared dragon-bullet renderer and adds nothing of
 * its own.
 */
package com.galdetra.client;

import com.galdetra.EarthDragonChargeEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class EarthDragonChargeRenderer extends DragonBulletRenderer<EarthDragonChargeEntity> {
    public EarthDragonChargeRenderer(EntityRendererProvider.Context context) { super(context); }
}
