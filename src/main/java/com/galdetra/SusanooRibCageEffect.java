/*
 * Registers additive reach (+3) and attack damage (+8) modifiers. The amplifier override makes
 * them flat rather than scaled: amplifier 0 contributes nothing, while amplifiers 1 and 4 both
 * give exactly +8 damage and +3 reach.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;

/** Rib cage Susanoo: extra entity reach and attack damage while the amplifier is above zero. */
public final class SusanooRibCageEffect extends MobEffect {
    static final UUID ARM_DAMAGE_ID = UUID.fromString("be5a8144-0da3-4c92-af6f-8bcb1d670ec9");
    public static final double SKELETAL_ARM_DAMAGE = 8.0;
    public static final double SKELETAL_ENTITY_REACH = 3.0;

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        // Replaces the base class's amplifier scaling with an on/off switch at the modifier's own
        // amount.
        return amplifier > 0 ? modifier.m_22218_() : 0;
    }
    public SusanooRibCageEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x8B2FC9);
        m_19472_(ForgeMod.ENTITY_REACH.get(), "5ae64bbb-3496-43a1-b7a1-c59ee401f86d",
                SKELETAL_ENTITY_REACH, AttributeModifier.Operation.ADDITION);
        m_19472_(Attributes.f_22281_, ARM_DAMAGE_ID.toString(),
                SKELETAL_ARM_DAMAGE, AttributeModifier.Operation.ADDITION);
    }
}
