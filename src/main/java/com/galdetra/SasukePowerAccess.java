/*
 * Resolves which Palladium power holder serves a requested power, and optionally a named ability.
 * The two-argument holder does an exact lookup plus fixed fallbacks by id. The three-argument
 * holder adds, for galdetra:rinnegan requests only, a search through other eyes, and which eyes it
 * searches depends on the ability. Each of those eyes counts only while it is active on its
 * holder's entity. Helpers classify outer-path sources and abilities, and energy hands back the
 * wielder's normal chakra bar.
 */
package com.galdetra;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

public final class SasukePowerAccess {
    public static final ResourceLocation POWER =
            new ResourceLocation("galdetra", "sasuke_rinnegan");
    private static final ResourceLocation GOLDEN =
            new ResourceLocation("galdetra","golden_rinnegan");
    public static final String ETERNAL_BAR = "eternal_chakra";

    private SasukePowerAccess() {}

    /**
     * True for any Rinnegan or colored Rinnegan id.
     */
    public static boolean isOuterPathSource(ResourceLocation power) {
        return SharinganPowerProvider.isRinnegan(power) || SharinganPowerProvider.isColoredRinnegan(power);
    }

    /**
     * True for outer-path sources for which isRinnegan is false.
     */
    static boolean isInheritedOuterPathSource(ResourceLocation power) {
        return isOuterPathSource(power) && !SharinganPowerProvider.isRinnegan(power);
    }

    /**
     * HajimeEntity's green Rinnegan is checked through GreenRinneganEvents; every other case asks
     * whether the id is among the wielder's active powers.
     */
    static boolean hasActiveSource(LivingEntity wielder, ResourceLocation source) {
        if (wielder instanceof HajimeEntity && SharinganPowerProvider.GREEN_RINNEGAN.equals(source)) {
            return GreenRinneganEvents.active(wielder);
        }
        return SharinganPowerProvider.activePowers(wielder).contains(source);
    }

    /**
     * Five ability names count as outer-path; they select the wider inherited list in the
     * three-argument holder.
     */
    public static boolean outerPathAbility(String ability) {
        return switch (ability) {
            case "black_receivers", "outer_path_chains", "gedo_mazo", "phantom_dragons_nine_consuming_seals",
                 "ten_tails_revival" -> true;
            default -> false;
        };
    }

    /**
     * Returns null when neither the exact id nor a fallback applies; a fallback lookup can itself
     * find nothing and give null.
     */
    public static IPowerHolder holder(Map<ResourceLocation, IPowerHolder> powers, ResourceLocation requested) {
        IPowerHolder direct = powers.get(requested);
        if (direct != null) return direct;
        // Requests for the plain Rinnegan or the eternal Mangekyo fall back to Sasuke's Rinnegan holder.
        if (requested.m_135827_().equals("galdetra")
                && (requested.m_135815_().equals("rinnegan")
                || requested.m_135815_().equals("eternal_mangekyo_sharingan"))) {
            return powers.get(POWER);
        }
        // Madara's Mangekyo falls back to his eternal Mangekyo holder.
        if (requested.equals(new ResourceLocation("galdetra", "madara_mangekyo_sharingan"))) {
            return powers.get(new ResourceLocation("galdetra", "madara_eternal_mangekyo_sharingan"));
        }
        return null;
    }

    public static IPowerHolder holder(Map<ResourceLocation, IPowerHolder> powers, ResourceLocation requested, String ability) {
        IPowerHolder ordinary = holder(powers, requested);
        // Any request other than galdetra:rinnegan gets the ordinary result unchanged, and an
        // ordinary holder with the ability unlocked and enabled wins at once.
        if (!requested.equals(new ResourceLocation("galdetra", "rinnegan"))) return ordinary;
        AbilityInstance direct = ordinary == null ? null : ordinary.getAbilities().get(ability);
        if (direct != null && direct.isUnlocked() && direct.isEnabled()) return ordinary;

        IPowerHolder fallback = null;
        // Which other eyes may lend the ability depends on the ability itself.
        List<ResourceLocation> inheritedPowers = ability.equals("preta_path_absorption")
                ? List.of(KokuganTechniques.POWER, GOLDEN, SharinganPowerProvider.RED_RINNEGAN,
                              SharinganPowerProvider.BLUE_RINNEGAN,
                              SharinganPowerProvider.URASHIKI_RINNEGAN, RinneSharinganProgression.POWER)
                : outerPathAbility(ability) ? List.of(KokuganTechniques.POWER, GOLDEN,
                              SharinganPowerProvider.RED_RINNEGAN, SharinganPowerProvider.BLUE_RINNEGAN,
                              SharinganPowerProvider.URASHIKI_RINNEGAN, SharinganPowerProvider.GREEN_RINNEGAN)
                : List.of(KokuganTechniques.POWER, GOLDEN, SharinganPowerProvider.RED_RINNEGAN);
        // List order is priority: the first active eye with the ability unlocked and enabled is
        // returned, and the first active eye that merely has it is kept as fallback.
        for (ResourceLocation id : inheritedPowers) {
            // An inherited eye counts only while its source is active on the wielder.
            IPowerHolder inheritedHolder = powers.get(id);
            if (inheritedHolder == null
                    || !hasActiveSource(inheritedHolder.getEntity(), id)) continue;
            AbilityInstance inherited = inheritedHolder.getAbilities().get(ability);
            if (inherited == null) continue;
            if (inherited.isUnlocked() && inherited.isEnabled()) return inheritedHolder;
            if (fallback == null) fallback = inheritedHolder;
        }
        // An unlocked but disabled direct ability beats the fallback. If direct is disabled and
        // golden is active and enabled, golden wins. If golden is also disabled, the ordinary
        // holder wins. If direct is absent, golden still wins.
        if (direct != null && direct.isUnlocked()) return ordinary;
        return fallback != null ? fallback : ordinary;
    }

    /**
     * A null holder gives null.
     */
    public static EnergyBar energy(IPowerHolder holder, ResourceLocation source, String name) {
        // Always the wielder's normal chakra bar; source and name are not used.
        return holder == null ? null : NormalChakra.get(holder.getEntity());
    }
}
