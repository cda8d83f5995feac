/*
 * Calls ChakraEvents.finishHandJutsuAttack with the attacking player after each player attack
 * returns.
 */
package com.galdetra.mixin;

import com.galdetra.ChakraEvents;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets ChakraEvents finish a hand jutsu strike after each player attack.
 */
@Mixin(Player.class)
public abstract class PlayerHandJutsuMixin {
    /**
     * RETURN covers every return point of attack, and only the player is passed on; the target is
     * not used.
     */
    @Inject(method = "attack", at = @At("RETURN"))
    private void galdetra$finishHandStrike(Entity target, CallbackInfo ci) {
        ChakraEvents.finishHandJutsuAttack((Player) (Object) this);
    }
}
