/*
 * Gate for Mangekyo status effects: applying goes through a TrackedMobEffects store under a
 * persistent tag, with a clock read from the target's level via m_46467_, and is refused when
 * f_46443_ is set or the target is absorbing. clearEffectsOn empties that store, then asks each
 * jutsu event class, including the pressure pin in MadaraMangekyoEvents, to drop its own state on
 * the target.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class MangekyoAfflictions {
    private static final TrackedMobEffects EFFECTS = new TrackedMobEffects(
        "galdetra:mangekyo_afflictions", target -> target.m_9236_().m_46467_());

    private MangekyoAfflictions() {}

    public static boolean isAbsorbing(LivingEntity target) {
        return AdvancedJutsuEvents.isAbsorbing(target);
    }

    static boolean hasActiveEffect(LivingEntity target, MobEffect effect) {
        return EFFECTS.hasActiveEffect(target, effect);
    }

    static boolean applyEffect(LivingEntity target, MobEffectInstance effect) {
        // The two-argument form passes a null source.
        return applyEffect(target, effect, null);
    }

    /**
     * Returns false when refused; otherwise the result comes from the store's apply.
     */
    static boolean applyEffect(LivingEntity target, MobEffectInstance effect, Entity source) {
        if (target.m_9236_().f_46443_ || isAbsorbing(target)) {
            return false;
        }
        return EFFECTS.apply(target, effect, source);
    }

    static void clearEffectsOn(LivingEntity target) {
        // Returns early when f_46443_ is set; otherwise Amaterasu is sealed before the tracked
        // effects are dropped and each class clears its own state.
        if (target.m_9236_().f_46443_) {
            return;
        }
        SharinganEvents.sealAmaterasu(target);
        EFFECTS.clear(target);
        MadaraMangekyoEvents.clearPressure(target);
        AdvancedJutsuEvents.clearMangekyoTargeting(target);
        RinMangekyoEvents.clearEffectsOn(target);
        IzunaMangekyoEvents.clearEffectsOn(target);
        KetsudanEvents.clearEffectsOn(target);
        FugakuComboEvents.clearEffectsOn(target);
        YachihokoJutsus.clearEffectsOn(target);
        UchihaBossActions.clearEffectsOn(target);
        MeisuiJutsus.clearEffectsOn(target);
        RaimeiJutsus.clearEffectsOn(target);
        KokuyoJutsus.clearEffectsOn(target);
    }
}
