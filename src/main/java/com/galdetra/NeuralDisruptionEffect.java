/*
 * A harmful effect that lowers movement speed and one more attribute by multiplication for each
 * stack.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class NeuralDisruptionEffect extends MobEffect {
    private static final String MOVE = "9584c517-01d5-430c-964b-756abf98327b";

    public NeuralDisruptionEffect() {
        super(MobEffectCategory.HARMFUL, 0x9039CC);
        m_19472_(Attributes.f_22279_, MOVE, -0.08D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        m_19472_(Attributes.f_22283_, "74727a55-bf91-49a0-a350-497398cb26e1", -0.07D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override public double m_7048_(int amplifier, AttributeModifier modifier) {
        // The modifier's id picks the config value for each stack; for example, amplifier 2 at 0.1
        // gives -0.3, which replaces the -0.08 and -0.07 registered above.
        double per = modifier.m_22209_().toString().equals(MOVE) ? RaimeiConfig.MOVEMENT.get() : RaimeiConfig.ATTACK.get();
        // Stacks add up, capped at a 90% reduction.
        return -Math.min(0.9, (amplifier + 1) * per);
    }
}
