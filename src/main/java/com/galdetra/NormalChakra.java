/*
 * Reads the galdetra:chakra power from an entity's Palladium power handler. isCharging reports
 * whether that power's charge_chakra ability is enabled, and get returns its chakra energy bar.
 * Both walk the same Optional chain, so a missing handler, power or map entry gives false or null
 * instead of throwing, and callers of get must handle null.
 */
package com.galdetra;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.energybar.EnergyBar;

public final class NormalChakra {
    public static final ResourceLocation POWER = new ResourceLocation("galdetra", "chakra");
    private NormalChakra() {}
    public static boolean isCharging(LivingEntity living) {
        return PowerManager.getPowerHandler(living)
                .map(handler -> handler.getPowerHolders().get(POWER))
                .map(power -> power.getAbilities().get("charge_chakra"))
                .map(ability -> ability.isEnabled()).orElse(false);
    }

    public static EnergyBar get(LivingEntity living) {
        return PowerManager.getPowerHandler(living)
                .map(handler -> handler.getPowerHolders().get(POWER))
                .map(power -> power.getEnergyBars().get("chakra")).orElse(null);
    }
}
