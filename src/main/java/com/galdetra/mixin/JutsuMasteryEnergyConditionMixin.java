/*
 * Replaces the result of Palladium's energy-bar condition when the condition's bar is the owner's
 * normal chakra bar. A requirement is built from min, or from KokuganTechniques for the Kokugan
 * power. It is then checked against chakra from YachihokoJutsus and a cost from JutsuMastery. The
 * one exception is chakra_disruption under the NormalChakra power, which uses the raw bar value
 * and min. A failed check during a key press can clear the press and show the cast cost. Any other
 * bar, or a missing ability or owner, falls through to Palladium's own check.
 */
package com.galdetra.mixin;

import com.galdetra.JutsuMastery;
import com.galdetra.KokuganTechniques;
import com.galdetra.NormalChakra;
import com.galdetra.YachihokoJutsus;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.condition.ActionCondition;
import net.threetag.palladium.condition.EnergyBarCondition;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;
import net.threetag.palladium.power.energybar.EnergyBarReference;
import net.threetag.palladium.util.context.DataContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For the normal chakra bar, energy-bar conditions compare the jutsu mastery
 * cost against the available chakra, and a player whose cast cost is not met
 * is told so.
 */
@Mixin(value = EnergyBarCondition.class, remap = false)
public abstract class JutsuMasteryEnergyConditionMixin {
    /**
     * Resolved per owner and power holder before the comparison, so the same condition can point
     * at different bar objects for different entities.
     */
    @Shadow
    @Final
    private EnergyBarReference energyBar;

    /**
     * Baseline chakra requirement, used unchanged only by chakra_disruption and as the input to
     * the Kokugan and mastery cost helpers.
     */
    @Shadow
    @Final
    private int min;

    /**
     * Upper limit on the bar's current value, still enforced in the replaced result.
     */
    @Shadow
    @Final
    private int max;

    /**
     * Runs before Palladium's check; setting a return value skips the original, which only runs
     * when this method leaves the result unset.
     */
    @Inject(method = "active", at = @At("HEAD"), cancellable = true)
    private void galdetra$discountedRequirement(DataContext context,
                                                   CallbackInfoReturnable<Boolean> ci) {
        AbilityInstance ability = context.getAbility();
        LivingEntity owner = context.getLivingEntity();
        if (ability != null && owner != null) {
            EnergyBar bar = energyBar.getEntry(owner, context.getPowerHolder());
            // Only the Kokugan power replaces min here; every other power passes min straight to
            // JutsuMastery.cost.
            int requirement = min;
            if (ability.getHolder().getPower().getId().equals(KokuganTechniques.POWER)) {
                requirement = KokuganTechniques.chakraRequirement(
                    owner,
                    ability.getConfiguration().getId(),
                    min);
            }
            // Identity comparison, so the bar must be the very object NormalChakra returns for
            // this owner; a null bar never matches.
            if (bar != null && bar == NormalChakra.get(owner)) {
                ResourceLocation power = ability.getHolder().getPower().getId();
                String id = ability.getConfiguration().getId();
                // Chakra disruption under the NormalChakra power skips both the pooled
                // availability and the mastery discount.
                boolean personalRelease = power.equals(NormalChakra.POWER)
                    && id.equals("chakra_disruption");
                int available = personalRelease ? bar.get()
                    : YachihokoJutsus.available(owner);
                int required = personalRelease ? min
                    : JutsuMastery.cost(owner, power.toString(), id,
                    requirement);
                // The cost message needs all of these: a pressed key, a server player, a
                // galdetra power, this condition or a positive listed cast cost, and an action
                // condition among the enabling conditions.
                if (available < required
                    && ability.keyPressed
                    && owner instanceof ServerPlayer player
                    && power.m_135827_().equals("galdetra")
                    && (ability.getConfiguration().getEnablingConditions().contains(this)
                    || JutsuMastery.listedCastCost(ability) > 0)
                    && ability.getConfiguration().getEnablingConditions().stream()
                    .anyMatch(ActionCondition.class::isInstance)) {
                    // Clearing the flag stops the message from repeating on later evaluations
                    // until the key sets keyPressed again.
                    ability.keyPressed = false;
                    player.m_5661_(Component.m_237110_(
                        "menu.galdetra.jutsu.cast_cost",
                        required, available), true);
                }
                // For example, available 30, required 25, bar at 30 and max 100 gives true, while
                // available 20 gives false whatever the bar value.
                ci.setReturnValue(available >= required && bar.get() <= max);
            }
        }
    }
}
