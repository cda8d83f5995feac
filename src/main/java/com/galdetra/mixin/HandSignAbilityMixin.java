/*
 * Runs before Palladium's ability key handling and condition evaluation. On a key press, players
 * blocked by demon form are stopped first. On the server side, restrained or channeling entities
 * are stopped, and usable abilities trigger a reveal. Every call then reaches NpcJutsuCasting and,
 * for server players, HandSignCasting.intercept, which can take over the press.
 */
package com.galdetra.mixin;

import com.galdetra.HandSignCasting;
import com.galdetra.NpcJutsuCasting;
import com.galdetra.ShinobiFieldArts;
import com.galdetra.ShinobiTacticsSupport;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbilityInstance.class, remap = false)
public abstract class HandSignAbilityMixin {
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void galdetra$handSigns(LivingEntity entity, boolean pressed, CallbackInfo ci) {
        AbilityInstance ability = (AbilityInstance) (Object) this;
        // This demon-form check runs on both sides, before any other hook sees the press.
        if (pressed && entity instanceof Player player && HandSignCasting.blockedByDemonForm(player, ability)) {
            ci.cancel();
            return;
        }
        if (pressed && !entity.m_9236_().f_46443_) {
            // && binds tighter than ||, so being restrained blocks every ability, while channeling
            // blocks all but mind_body_switch.
            if (ShinobiFieldArts.restrained(entity) || ShinobiTacticsSupport.channeling(entity)
                    && !ability.getConfiguration().getId().equals("mind_body_switch")) {
                ci.cancel();
                return;
            }
            // The reveal only happens for presses that could actually fire, meaning the ability is
            // unlocked and not cooling down.
            if (ability.isUnlocked() && !ability.isOnCooldown()) {
                ShinobiFieldArts.revealForJutsu(entity, ability.getConfiguration().getId());
            }
        }
        // This runs for both presses and releases on both sides, unless the press was cancelled
        // above.
        NpcJutsuCasting.keyPressed(entity, ability, pressed);
        // A true result from intercept means hand-sign casting consumed the key, so Palladium's
        // own handling is skipped.
        if (entity instanceof ServerPlayer player && HandSignCasting.intercept(player, ability, pressed)) {
            ci.cancel();
        }
    }

    @Inject(method = "evaluateConditions", at = @At("HEAD"), cancellable = true)
    private void galdetra$demonEnabling(List<Condition> conditions, LivingEntity entity,
                                           CallbackInfoReturnable<Boolean> cir) {
        AbilityInstance ability = (AbilityInstance) (Object) this;
        // The identity comparison limits this to the enabling-condition list, not other lists
        // passed to evaluateConditions.
        if (entity instanceof Player player && conditions == ability.getConfiguration().getEnablingConditions()
                && HandSignCasting.blockedByDemonForm(player, ability)) {
            // Clearing keyPressed as well as returning false stops a held key from keeping the
            // ability enabled.
            ability.keyPressed = false;
            cir.setReturnValue(false);
        }
    }
}
