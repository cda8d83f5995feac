/*
 * Adds Mangekyo eye gating and wear to Palladium ability instances. galdetra$available asks
 * MangekyoEyes whether the owner may use this ability. When not allowed, presses are dropped,
 * enabling conditions fail, yasaka_magatama stays locked and isEnabled is false, unless
 * galdetra$paidThisTick holds. That grace comes from the redirected cost payment in tick. For a
 * server player on a galdetra mangekyo_sharingan power with an action condition, it records the
 * game time and both socket stacks when a naturally awakened eye is socketed. Separately, the
 * first tick a key-bound ability's enabling conditions pass charges activation wear, and a failed
 * charge makes that evaluation false.
 */
package com.galdetra.mixin;

import com.galdetra.CommandPowerRemoval;
import com.galdetra.DojutsuSockets;
import com.galdetra.EyeCurioItem;
import com.galdetra.JutsuMastery;
import com.galdetra.MangekyoEyes;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.condition.ActionCondition;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gates abilities on the eyes MangekyoEyes allows, charges activation wear,
 * and keeps a Mangekyo ability enabled for the tick in which its native cost
 * was paid with a naturally awakened eye still socketed.
 */
@Mixin(value = AbilityInstance.class, remap = false)
public abstract class MangekyoSideAbilityMixin {
    /**
     * Game time of the last recorded payment; the minimum long keeps galdetra$paidThisTick false
     * until a payment is recorded.
     */
    @Unique private long galdetra$exhaustedAt = Long.MIN_VALUE;
    /**
     * Socket stacks at payment time, later compared by identity, so any different stack instance
     * in a socket ends the grace.
     */
    @Unique private ItemStack galdetra$paidLeft;
    @Unique private ItemStack galdetra$paidRight;

    @Redirect(method = "tick", at = @At(value = "INVOKE", target =
        "Lnet/threetag/palladium/power/energybar/EnergyBarUsage;consume(Lnet/threetag/palladium/power/IPowerHolder;)V"))
    private void galdetra$payNativeCost(EnergyBarUsage usage,
                                           IPowerHolder holder) {
        AbilityInstance ability = (AbilityInstance) (Object) this;
        // Payment goes through JutsuMastery.consumeNative; when it returns false, nothing is
        // recorded for the grace.
        if (!JutsuMastery.consumeNative(ability, usage)) return;
        LivingEntity owner = holder.getEntity();
        ResourceLocation power = holder.getPower().getId();
        // Payment is recorded only for server players using a galdetra power whose path ends in
        // mangekyo_sharingan, and only when the ability has an action condition.
        if (!(owner instanceof ServerPlayer)
            || !power.m_135827_().equals("galdetra")
            || !power.m_135815_().endsWith("mangekyo_sharingan")
            || ability.getConfiguration().getEnablingConditions().stream()
                .noneMatch(ActionCondition.class::isInstance)) return;
        // Sockets 0 and 1 are read here and again in galdetra$paidThisTick, which must use the
        // same indices.
        ItemStack left = DojutsuSockets.stack(owner, 0);
        ItemStack right = DojutsuSockets.stack(owner, 1);
        if (EyeCurioItem.isNaturallyAwakened(left)
            || EyeCurioItem.isNaturallyAwakened(right)) {
            galdetra$exhaustedAt = owner.m_9236_().m_46467_();
            galdetra$paidLeft = left;
            galdetra$paidRight = right;
        }
    }

    @Unique
    private boolean galdetra$paidThisTick() {
        AbilityInstance ability = (AbilityInstance) (Object) this;
        LivingEntity owner = ability.getHolder().getEntity();
        // The grace lasts only for the same game tick and needs the owner checks to pass, the
        // power not removed by command, and both sockets to still hold the recorded stacks.
        return this.galdetra$exhaustedAt
            == owner.m_9236_().m_46467_()
            && owner.m_6084_() && !owner.m_5833_()
            && !owner.m_213877_()
            && !CommandPowerRemoval.isRemoved(owner,
            ability.getReference().powerId())
            && this.galdetra$paidLeft
                == DojutsuSockets.stack(owner, 0)
            && this.galdetra$paidRight
                == DojutsuSockets.stack(owner, 1);
    }

    /**
     * Delegates to MangekyoEyes with the owner, power id and ability id; every gate below uses
     * this one answer.
     */
    private boolean galdetra$available() {
        AbilityInstance ability = (AbilityInstance) (Object) this;
        return MangekyoEyes.allowed(ability.getHolder().getEntity(),
            ability.getReference().powerId(),
            ability.getReference().abilityId());
    }

    /**
     * Only presses are blocked; releases still reach the original handler, so a held ability can
     * still see its key go up.
     */
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void galdetra$input(LivingEntity entity, boolean pressed,
                                   CallbackInfo ci) {
        if (pressed && !this.galdetra$available()) {
            ((AbilityInstance) (Object) this).keyPressed = false;
            ci.cancel();
        }
    }

    @Inject(method = "evaluateConditions", at = @At("HEAD"),
        cancellable = true)
    private void galdetra$conditions(List<Condition> conditions,
                                        @Coerce Object context,
                                        CallbackInfoReturnable<Boolean> cir) {
        AbilityInstance ability = (AbilityInstance) (Object) this;
        // Identity comparison against the enabling list, so unlocking and other condition lists
        // are evaluated normally.
        if (conditions == ability.getConfiguration()
            .getEnablingConditions()
            && !this.galdetra$available()) {
            ability.keyPressed = false;
            cir.setReturnValue(false);
        }
    }

    /**
     * Charges only on the activation edge, a true result while the ability was not enabled before.
     * For example, an ability off last tick whose conditions pass now is charged once, and on
     * later ticks isPrevEnabled skips the charge.
     */
    @Inject(method = "evaluateConditions", at = @At("RETURN"),
        cancellable = true)
    private void galdetra$wearOnActivation(List<Condition> conditions,
                                              LivingEntity entity,
                                              CallbackInfoReturnable<Boolean> cir) {
        AbilityInstance ability = (AbilityInstance) (Object) this;
        if (!(entity instanceof ServerPlayer player)
            || !cir.getReturnValueZ() || ability.isPrevEnabled()
            || !ability.getConfiguration().needsKey()
            || conditions != ability.getConfiguration()
            .getEnablingConditions()) return;
        AbilityReference ref = ability.getReference();
        if (!MangekyoEyes.spendForActivation(player, ref.powerId(),
            ref.abilityId())) cir.setReturnValue(false);
    }

    /**
     * Only yasaka_magatama's unlock depends on eye availability; other abilities unlock as
     * Palladium decides.
     */
    @Inject(method = "isUnlocked", at = @At("HEAD"), cancellable = true)
    private void galdetra$yasakaUnlock(
        CallbackInfoReturnable<Boolean> cir) {
        AbilityInstance ability = (AbilityInstance) (Object) this;
        if (ability.getReference().abilityId().equals("yasaka_magatama")
            && !this.galdetra$available()) cir.setReturnValue(false);
    }

    /**
     * An unavailable ability can still report enabled during the tick its native cost was paid
     * with a naturally awakened eye.
     */
    @Inject(method = "isEnabled", at = @At("HEAD"), cancellable = true)
    private void galdetra$enabled(CallbackInfoReturnable<Boolean> cir) {
        if (!this.galdetra$available()
            && !this.galdetra$paidThisTick()) {
            cir.setReturnValue(false);
        }
    }
}
