/*
 * Feeds server-side player input to WallWalking and OhirumeJutsus, and wraps each fall-damage
 * check. At the start of the check wall contact is validated; at its end the fall distance is
 * reset while the player has adhesion, so distance does not build up across ticks spent clinging.
 */
package com.galdetra.mixin;

import com.galdetra.OhirumeJutsus;
import com.galdetra.WallWalking;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class WallWalkingServerPlayerMixin {
    @Inject(method = "setPlayerInput", at = @At("TAIL"))
    private void galdetra$wallInput(float sideways, float forward, boolean jump, boolean sneak, CallbackInfo callback) {
        WallWalking.input((ServerPlayer) (Object) this, sideways, forward, jump, sneak);
        OhirumeJutsus.input((ServerPlayer) (Object) this, sideways, forward, jump, sneak);
    }

    @Inject(method = "doCheckFallDamage", at = @At("HEAD"))
    private void galdetra$validateWallContact(double x, double y, double z, boolean ground, CallbackInfo callback) {
        // Runs at HEAD, before vanilla processes the fall and before the adhesion test in the
        // RETURN hook.
        WallWalking.validate((ServerPlayer) (Object) this);
    }

    @Inject(method = "doCheckFallDamage", at = @At("RETURN"))
    private void galdetra$wallFallDistance(double x, double y, double z, boolean ground, CallbackInfo callback) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // The reset happens after vanilla's check, so it clears distance for the following ticks.
        if (WallWalking.hasAdhesion(player)) player.m_183634_();
    }
}
