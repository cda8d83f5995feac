/*
 * Post-processes every entity's collision result. Vanilla collide first clips the movement against
 * blocks. That vector then passes through ChibakuTenseiCoreEntity.collideWithBarriers, and its
 * output through GreenPerfectCube.collide, and the final vector replaces the return value.
 */
package com.galdetra.mixin;

import com.galdetra.ChibakuTenseiCoreEntity;
import com.galdetra.GreenPerfectCube;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class ChibakuBarrierCollisionMixin {
    /**
     * Injecting at RETURN lets both checks start from block-clipped movement. The cube check sees
     * motion the barrier check has already limited.
     */
    @Inject(method = "collide", at = @At("RETURN"), cancellable = true)
    private void galdetra$sphereCollision(Vec3 movement, CallbackInfoReturnable<Vec3> callback) {
        Entity entity = (Entity) (Object) this;
        callback.setReturnValue(GreenPerfectCube.collide(entity,
                ChibakuTenseiCoreEntity.collideWithBarriers(entity, callback.getReturnValue())));
    }
}
