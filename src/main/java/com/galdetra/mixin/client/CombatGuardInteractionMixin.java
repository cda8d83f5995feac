package com.galdetra.mixin.client;

import com.galdetra.client.CombatGuardClient;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes on main-hand item use while the combat guard wants it, and reports the
 * result of every interaction back to the guard.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class CombatGuardInteractionMixin {

    /**
     * PASS is returned before the body runs.
     */
    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void galdetra$guardFallback(Player player, InteractionHand hand,
                                           CallbackInfoReturnable<InteractionResult> callback) {
        // Main hand only; the offhand is left alone.
        if (hand == InteractionHand.MAIN_HAND && CombatGuardClient.wantsGuard()) {
            // Because this cancels at HEAD, the RETURN hook below never runs for the call, so the
            // guard is not told about it.
            callback.setReturnValue(InteractionResult.PASS);
        }
    }

    /**
     * Only the return value is read, so one handler fits all four signatures. Every result, PASS
     * included, reaches the guard.
     */
    @Inject(method = {"useItemOn", "interactAt", "interact", "useItem"}, at = @At("RETURN"))
    private void galdetra$interactionTakesPriority(CallbackInfoReturnable<InteractionResult> callback) {
        CombatGuardClient.interactionResult(callback.getReturnValue());
    }
}
