/*
 * Keeps harmful, non-instant effects off entities that have a Susanoo: the rib cage effect, a
 * SasukeEntity in its Susanoo phase, or a perfect Susanoo effect whose amplifier
 * PerfectSusanooEffect reports as a Susanoo style. New applications are denied as they arrive.
 * Every server tick also strips matching effects already present, such as ones applied before the
 * Susanoo began. Beneficial and neutral effects, and instant harmful ones, pass through.
 */
package com.galdetra;

import java.util.ArrayList;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SusanooStatusProtectionEvents {
    private SusanooStatusProtectionEvents() {
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        // The client-side and category checks run before the costlier Susanoo lookup.
        if (entity.m_9236_().f_46443_ || !isBlocked(event.getEffectInstance().m_19544_()) || !hasSusanoo(entity)) {
            return;
        }
        event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || !hasSusanoo(entity)) {
            return;
        }

        // The effects are copied first because removing entries while iterating the live
        // collection would throw a ConcurrentModificationException.
        for (MobEffectInstance instance : new ArrayList<>(entity.m_21220_())) {
            if (isBlocked(instance.m_19544_())) {
                entity.m_21195_(instance.m_19544_());
            }
        }
    }

    private static boolean isBlocked(MobEffect effect) {
        return effect.m_19483_() == MobEffectCategory.HARMFUL && !effect.m_8093_();
    }

    private static boolean hasSusanoo(LivingEntity entity) {
        if (entity.m_21023_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get())) {
            return true;
        }
        // A boss counts only during its Susanoo phase, even without any Susanoo effect.
        if (entity instanceof SasukeEntity boss && boss.isSusanooPhase()) {
            return true;
        }
        MobEffectInstance form = entity.m_21124_(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
        // With no perfect Susanoo effect, form is null and the entity is not protected.
        return form != null && PerfectSusanooEffect.isSusanooStyle(form.m_19564_());
    }
}
