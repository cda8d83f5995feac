/*
 * Hooks the tail of playAttackAnimation on client players and forwards the player to
 * SusanooSkeletalRenderer.attack. Priority 900 applies it before default-priority mixins on the
 * same class.
 */
package com.galdetra.mixin.client;

import com.galdetra.client.SusanooSkeletalRenderer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the skeletal Susanoo follow each attack animation the player plays.
 */
@Mixin(value = AbstractClientPlayer.class, priority = 900)
public abstract class SusanooSkeletalAttackMixin {

    @Inject(method = "playAttackAnimation", at = @At("TAIL"), remap = false)
    private void galdetra$skeletalAttack(CallbackInfo callback) {
        // The hook runs after the player's own attack animation call has finished, and for any
        // client player, not only the local one.
        SusanooSkeletalRenderer.attack((LivingEntity) (Object) this);
    }
}
