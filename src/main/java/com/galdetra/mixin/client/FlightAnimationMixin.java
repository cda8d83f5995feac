/*
 * Two injections cut Palladium's flight handling short at the point where it would query the
 * flight handler, one for the body pose and one for the camera roll. Both use the same test,
 * riding a SandBoardEntity or having a combat action per CombatAnimationPriority, so pose and
 * camera yield together. Cancelling returns before the flight values are read.
 */
package com.galdetra.mixin.client;

import com.galdetra.SandBoardEntity;
import com.galdetra.client.CombatAnimationPriority;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.threetag.palladium.client.model.animation.FlightAnimation;
import net.threetag.palladium.client.model.animation.PalladiumAnimation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Palladium's flight pose yields while the player rides a sand board or has a
 * combat action animation running.
 */
@Mixin(value = FlightAnimation.class, remap = false)
public abstract class FlightAnimationMixin {

    /**
     * The injection sits just before the getBlendFromState call, so a cancel adds no flight
     * contribution to the builder. The player here is whichever one is being animated, not
     * necessarily the local player.
     */
    @Inject(method = "animate", at = @At(value = "INVOKE",
            target = "Lnet/threetag/palladium/entity/FlightHandler;getBlendFromState()Lnet/threetag/palladium/entity/FlightHandler$AnimationState;"),
            cancellable = true)
    private void galdetra$yieldFlightPose(PalladiumAnimation.Builder builder, AbstractClientPlayer player,
                                             HumanoidModel<?> model, PalladiumAnimation.FirstPersonContext context,
                                             float partialTick, CallbackInfo callback) {
        if (player.m_20202_() instanceof SandBoardEntity || CombatAnimationPriority.hasAction(player)) {
            callback.cancel();
        }
    }

    /**
     * The flight camera roll yields to the same conditions for the local player.
     */
    @Inject(method = "computeCameraAngles", at = @At(value = "INVOKE",
            target = "Lnet/threetag/palladium/entity/FlightHandler;getPropulsionScale(F)F"), cancellable = true)
    private void galdetra$yieldFlightRoll(CallbackInfo callback) {
        // computeCameraAngles gets no player argument, so the local player is read instead. When
        // it is null, the roll is left to Palladium.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && (player.m_20202_() instanceof SandBoardEntity
                || CombatAnimationPriority.hasAction(player))) {
            callback.cancel();
        }
    }
}
