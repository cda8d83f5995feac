/*
 * Forces Accessory.isVisible to return false when AccessoryVisibility.hiddenDuringTransformation
 * reports the accessory as covered in that slot for that player; otherwise Palladium's own check
 * runs unchanged.
 */
package com.galdetra.mixin.client;

import com.galdetra.client.AccessoryVisibility;

import net.minecraft.client.player.AbstractClientPlayer;
import net.threetag.palladium.accessory.Accessory;
import net.threetag.palladium.accessory.AccessorySlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides accessories that a player's active transformation should cover.
 */
@Mixin(value = Accessory.class, remap = false)
public abstract class AccessoryVisibilityMixin {
	@Inject(method = "isVisible", at = @At("HEAD"), cancellable = true)
	private void galdetra$hideTransformationAccessories(AccessorySlot slot, AbstractClientPlayer player,
	                                                       boolean bodyVisible, CallbackInfoReturnable<Boolean> callback) {
		// The cast through Object lets the mixin pass itself as the Accessory it is applied to.
		// bodyVisible is not consulted.
		if (AccessoryVisibility.hiddenDuringTransformation((Accessory)(Object)this, slot, player)) callback.setReturnValue(false);
	}
}
