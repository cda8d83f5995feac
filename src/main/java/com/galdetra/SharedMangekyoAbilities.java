/*
 * Helpers for abilities shared between Mangekyo Sharingan powers in the Palladium power system:
 * holder picks which power supplies a named ability, and yasakaColor picks a Susanoo bead color.
 * For non-players with no equipped palette style, yasakaColor falls back to the power that holder
 * finds for yasaka_magatama.
 */
package com.galdetra;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

final class SharedMangekyoAbilities {
    private SharedMangekyoAbilities() {}

    /**
     * Among powers whose path ends in mangekyo_sharingan, returns the first found whose named
     * ability is unlocked, allowed by MangekyoEyes and enabled; failing that, the first unlocked
     * and allowed one; otherwise null. An entity without a power handler also gives null.
     */
    static IPowerHolder holder(LivingEntity entity, String name) {
        return PowerManager.getPowerHandler(entity).map(handler -> {
            // Players only use their active Sharingan powers; other entities may use any power they hold.
            Set<ResourceLocation> powers = entity instanceof Player
                    ? SharinganPowerProvider.activePowers(entity)
                    : handler.getPowerHolders().keySet();
            IPowerHolder fallback = null;
            for (ResourceLocation power : powers) {
                if (!power.m_135815_().endsWith("mangekyo_sharingan")) continue;
                IPowerHolder candidate = handler.getPowerHolders().get(power);
                AbilityInstance ability = candidate == null
                        ? null : candidate.getAbilities().get(name);
                if (ability != null && ability.isUnlocked()
                        && MangekyoEyes.allowed(entity, power, name)) {
                    if (ability.isEnabled()) return candidate;
                    if (fallback == null) fallback = candidate;
                }
            }
            return fallback;
        }).orElse(null);
    }

    static int yasakaColor(LivingEntity entity, int bead) {
        SusanooPalette palette = SusanooPalette.equipped(entity);
        // Even bead indices use the left palette style and odd ones the right.
        int style = bead % 2 == 0 ? palette.left() : palette.right();
        if (style < 0 && !(entity instanceof Player)) {
            IPowerHolder holder = holder(entity, "yasaka_magatama");
            if (holder != null) {
                style = SusanooPalette.style(holder.getAbilities().get("yasaka_magatama")
                        .getReference().powerId());
            }
        }
        return SusanooPalette.color(style);
    }
}
