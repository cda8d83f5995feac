/*
 * Beneficial effect that heals 5% of the recipient's m_21233_ value every 50 ticks. totalHealing
 * gives the total for a duration, such as the sake and ramen durations defined here.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public final class FoodRecoveryEffect extends MobEffect {
    static final int SAKE_TICKS = 200;
    static final int RAMEN_TICKS = 120;
    private static final int PULSE_TICKS = 50;
    private static final float PULSE_FRACTION = 0.05F;

    FoodRecoveryEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xCD5CAB);
    }

    /**
     * Uses integer division: duration 120 gives 2 pulses, so a recipient with 20 gets 20 × 0.05 ×
     * 2 = 2.0. Duration 200 gives 4 pulses, or 4.0.
     */
    static float totalHealing(LivingEntity recipient, int duration) {
        int pulses = duration / PULSE_TICKS;
        return recipient.m_21233_() * PULSE_FRACTION * pulses;
    }

    @Override public boolean m_6584_(int duration, int amplifier) {
        // Fires when the remaining duration is a multiple of 50; a 120-tick effect pulses at 100
        // and 50.
        return duration % PULSE_TICKS == 0;
    }

    @Override public void m_6742_(LivingEntity recipient, int amplifier) {
        // Heals only on the server and only when below the maximum. Each pulse heals one pulse's
        // worth, via totalHealing with PULSE_TICKS.
        if (!recipient.m_9236_().f_46443_ && recipient.m_21223_() < recipient.m_21233_()) {
            recipient.m_5634_(totalHealing(recipient, PULSE_TICKS));
        }
    }
}
