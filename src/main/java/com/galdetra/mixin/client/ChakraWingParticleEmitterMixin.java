package com.galdetra.mixin.client;

import com.google.gson.JsonObject;
import com.galdetra.client.ChakraWeaponParticleEmitter;
import com.galdetra.client.ChakraWingParticleEmitter;

import net.threetag.palladium.client.particleemitter.ParticleEmitter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks Palladium's {@code ParticleEmitter.fromJson} so that emitters marked with
 * {@code galdetra:wing} or {@code galdetra:baryon_tail} are read as chakra-wing
 * emitters and those marked with {@code galdetra:weapon} as chakra-weapon emitters.
 */
@Mixin(value = ParticleEmitter.class, remap = false)
public abstract class ChakraWingParticleEmitterMixin {

    /**
     * Runs before Palladium's own parser. Setting a return value cancels the original method, so
     * marked emitters never reach the default reading.
     */
    @Inject(method = "fromJson", at = @At("HEAD"), cancellable = true)
    private static void galdetra$wingAnchor(JsonObject json, CallbackInfoReturnable<ParticleEmitter> cir) {
        // The wing and baryon tail keys are checked first, so JSON carrying both them and the
        // weapon key reads as a wing. JSON with none of the three falls through to Palladium
        // unchanged.
        if (json.has("galdetra:wing") || json.has("galdetra:baryon_tail")) {
            cir.setReturnValue(ChakraWingParticleEmitter.read(json));
        } else if (json.has("galdetra:weapon")) {
            cir.setReturnValue(ChakraWeaponParticleEmitter.read(json));
        }
    }
}
