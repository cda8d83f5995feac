/*
 * Intercepts Palladium's buyable-condition purchase so abilities at Susanoo stage 2 or higher are
 * bought through SusanooUnlocks, not the normal buy path.
 */
package com.galdetra.mixin;

import com.galdetra.SusanooUnlocks;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BuyableCondition.class, remap = false)
public abstract class SusanooPurchaseMixin {
    @Inject(method = "buy", at = @At("HEAD"), cancellable = true)
    private void galdetra$buyStage(LivingEntity entity, AbilityInstance ability, CallbackInfo ci) {
        // Below stage 2 the hook returns without cancelling, so the original buy runs unchanged.
        if (SusanooUnlocks.stage(ability.getReference()) < 2) {
            return;
        }
        if (entity instanceof Player player) {
            SusanooUnlocks.purchase(player, ability);
        }
        // Cancels even for non-player entities, so the original code never buys a stage-2+
        // ability.
        ci.cancel();
    }
}
