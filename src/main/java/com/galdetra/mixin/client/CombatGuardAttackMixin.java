package com.galdetra.mixin.client;

import com.galdetra.KokujinWeaponItem;
import com.galdetra.client.CombatGuardClient;

import net.bettercombat.api.MinecraftClient_BetterCombat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Holds back attacks, both Better Combat's and Minecraft's own, while the combat
 * guard prevents them or while a held Kokujin blade is still forming.
 */
@Mixin(value = Minecraft.class, priority = 900)
public abstract class CombatGuardAttackMixin {

    /**
     * These are Better Combat's methods on Minecraft rather than Minecraft's own, hence no
     * remapping. One handler covers all three, since only the callback is taken.
     */
    @Inject(method = {"startUpswing", "performAttack", "attackFromUpswingIfNeeded"}, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void galdetra$stopGuardedCombat(CallbackInfo callback) {
        // Besides skipping this call, any upswing Better Combat has already started is cancelled
        // too.
        if (CombatGuardClient.preventsAttacks() || galdetra$kokujinForming()) {
            ((MinecraftClient_BetterCombat) this).cancelUpswing();
            callback.cancel();
        }
    }

    /**
     * Vanilla attack path. Returning false skips the original method entirely.
     */
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void galdetra$stopGuardedVanillaAttack(CallbackInfoReturnable<Boolean> callback) {
        if (CombatGuardClient.preventsAttacks() || galdetra$kokujinForming()) {
            callback.setReturnValue(false);
        }
    }

    /**
     * True while the main-hand Kokujin has no tag yet or was formed less than
     * 16 ticks ago.
     */
    @Unique
    private static boolean galdetra$kokujinForming() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no player or no Kokujin in the main hand, attacks are never held back here.
        if (player == null || !(player.m_21205_().m_41720_() instanceof KokujinWeaponItem)) {
            return false;
        }
        CompoundTag tag = player.m_21205_().m_41783_();
        // A missing tag counts as still forming. Example: a blade formed at game time 1000 blocks
        // attacks through 1015 and allows them from 1016.
        return tag == null || player.m_9236_().m_46467_() - tag.m_128454_("KokujinFormed") < 16L;
    }
}
