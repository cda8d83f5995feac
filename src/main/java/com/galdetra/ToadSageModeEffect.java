/*
 * Defines the sage mode effect, which raises movement speed and maximum health through
 * total-multiplying modifiers; when those modifiers are removed, current health is pulled back
 * down to the lowered maximum.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class ToadSageModeEffect extends MobEffect {
    public ToadSageModeEffect(int color) {
        super(MobEffectCategory.BENEFICIAL, color);
    }

    static ToadSageModeEffect sageMode(int color) {
        ToadSageModeEffect effect = new ToadSageModeEffect(color);
        // With MULTIPLY_TOTAL, an amount of 0.5 at amplifier 0 makes the final value 1.5 times as
        // large.
        effect.m_19472_(Attributes.f_22279_, "cbbfd582-ae39-40be-9496-c86d88274d20",
                0.5D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        effect.m_19472_(Attributes.f_22276_, "d51f49ef-365a-4a89-9b53-fd50e0f762a7",
                0.5D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        return effect;
    }

    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        super.m_6386_(entity, attributes, amplifier);
        // Without this clamp, health gained under the raised maximum would stay above the restored
        // maximum.
        if (entity.m_21223_() > entity.m_21233_()) entity.m_21153_(entity.m_21233_());
    }
}
