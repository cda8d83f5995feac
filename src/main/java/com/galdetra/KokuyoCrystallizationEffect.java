/*
 * Slows movement by an amount that grows with the crystallization amplifier, per the configured
 * slow per stack and capped at 75 percent.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class KokuyoCrystallizationEffect extends MobEffect {
    public KokuyoCrystallizationEffect() {
        super(MobEffectCategory.HARMFUL, 0x171221);
        m_19472_(Attributes.f_22279_, "ae119c06-f253-4cfe-a93d-f135d3cfa354",
                -.09D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override public double m_7048_(int amplifier, AttributeModifier modifier) {
        // Overrides the fixed -0.09: amplifier 2 with slow 0.09 gives -0.27, while 12 stacks at
        // 0.4 would be 4.8 and are held at -0.75.
        return -Math.min(.75D, (amplifier + 1) * KokuyoConfig.SLOW.get());
    }
}
