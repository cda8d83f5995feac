/*
 * Rewrites the reach argument, index 3, that updateTargetsIfNeeded passes to Better Combat's
 * TargetFinder.findAttackTargets. Priority 1100 applies this mixin after default-priority mixins
 * on Minecraft.
 */
package com.galdetra.mixin.client;

import com.galdetra.SusanooPunches;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Extends Better Combat's attack target search by three blocks while the local
 * player's Susanoo punches are active.
 */
@Mixin(value = Minecraft.class, priority = 1100)
public abstract class SkeletalSusanooTargetMixin {

    @ModifyArg(method = "updateTargetsIfNeeded", remap = false, index = 3,
            at = @At(value = "INVOKE", target = "Lnet/bettercombat/client/collision/TargetFinder;"
                    + "findAttackTargets(Lnet/minecraft/world/entity/player/Player;"
                    + "Lnet/minecraft/world/entity/Entity;Lnet/bettercombat/api/WeaponAttributes$Attack;D)Ljava/util/List;"))
    private double galdetra$targetReach(double reach) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // Adds 3.0 to whatever reach arrives, so 3.0 becomes 6.0. With no local player, or with
        // the punches inactive, the value passes through unchanged.
        return local != null && SusanooPunches.active(local) ? reach + 3.0 : reach;
    }
}
