/*
 * Gives players in a positive wall-walking mode a bounding box computed by WallWalking instead of
 * the vanilla box. It also rebuilds the box whenever synced entity data changes, so mode changes
 * arriving from the server take effect.
 */
package com.galdetra.mixin;

import com.galdetra.WallWalking;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class WallGravityEntityMixin {
    @Inject(method = "makeBoundingBox", at = @At("HEAD"), cancellable = true)
    private void galdetra$wallBounds(CallbackInfoReturnable<AABB> ci) {
        if ((Object) this instanceof Player p && WallWalking.mode(p) > 0) {
            ci.setReturnValue(WallWalking.boundingBox(p));
        }
    }

    @Inject(method = "onSyncedDataUpdated(Lnet/minecraft/network/syncher/EntityDataAccessor;)V", at = @At("TAIL"))
    private void galdetra$syncBounds(EntityDataAccessor<?> data, CallbackInfo ci) {
        // The wall state can still be null here when synced data updates during the Entity
        // constructor, before Player's field initializers have run.
        if ((Object) this instanceof Player p && ((WallWalking.Access) p).galdetra$wallState() != null) {
            // Re-setting the player to its current position makes the bounding box be recomputed
            // through makeBoundingBox.
            p.m_146884_(p.m_20182_());
        }
    }
}
