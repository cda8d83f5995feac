/*
 * A harmful effect that deals lightning-typed damage of 0.5 + 0.5×amplifier on ticks divisible by
 * 30 − 5×amplifier, never below 15.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class ElectrocutionEffect extends MobEffect {
    public ElectrocutionEffect() {
        super(MobEffectCategory.HARMFUL, 0x39DFFF);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Amplifier 1 gives every 25 ticks; amplifier 3 or more gives 15.
        return duration % Math.max(15, 30 - amplifier * 5) == 0;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        entity.m_6469_(JutsuDamage.typed(entity.m_269291_().m_269425_(), AbilityVisualProfile.Family.LIGHTNING),
                0.5F + amplifier * 0.5F);
    }
}
