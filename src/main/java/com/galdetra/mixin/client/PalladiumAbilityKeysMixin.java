/*
 * Cancels Palladium's handleAbilityKeyPressed at its head on every call, with no condition, so the
 * method body never runs.
 */
package com.galdetra.mixin.client;

import net.threetag.palladium.client.PalladiumKeyMappings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Disables Palladium's own handling of ability key presses.
 */
@Mixin(value = PalladiumKeyMappings.class, remap = false)
public abstract class PalladiumAbilityKeysMixin {

    @Inject(method = "handleAbilityKeyPressed", at = @At("HEAD"), cancellable = true)
    private static void galdetra$routeNumberedKeysOnce(CallbackInfo callback) {
        // Because the cancel is unconditional, dropping this mixin is the only way to get
        // Palladium's own handling back.
        callback.cancel();
    }
}
