/*
 * Harmful effect that multiplies f_22279_ by 0.05 through a fixed-UUID MULTIPLY_TOTAL modifier of
 * -0.95, turning 0.34 into 0.017.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class KorinEffect extends MobEffect{public KorinEffect(){super(MobEffectCategory.HARMFUL,0x532D80);m_19472_(Attributes.f_22279_,"38df3927-d81e-44da-9617-13075080392b",-.95,AttributeModifier.Operation.MULTIPLY_TOTAL);}}
