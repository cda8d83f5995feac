/*
 * A beneficial mob effect that adds three additive attribute modifiers whose amounts depend on the
 * amplifier, read as a style code. m_7048_ returns the amount for each modifier: toughness and
 * knockback are zero for non-Susanoo styles, lower for full-body styles and otherwise at the
 * constructor values. The remaining modifier gives 24.0 for full-body styles and its own base
 * amount otherwise.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class PerfectSusanooEffect extends MobEffect {
    private static final UUID TOUGHNESS_ID =
            UUID.fromString("38b7bc4e-54d6-4f49-82c0-eb616427d961");
    private static final UUID KNOCKBACK_ID =
            UUID.fromString("b22a2f0a-6e0c-42a5-9c09-58c32e49ab2e");

    public PerfectSusanooEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x8A20D6);
        this.m_19472_(Attributes.f_22284_,
                "8dba9ee5-7429-4d65-a78e-86faa097b064", 40.0,
                AttributeModifier.Operation.ADDITION);
        this.m_19472_(Attributes.f_22285_, TOUGHNESS_ID.toString(), 12.0,
                AttributeModifier.Operation.ADDITION);
        this.m_19472_(Attributes.f_22278_, KNOCKBACK_ID.toString(), 1.0,
                AttributeModifier.Operation.ADDITION);
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        // Styles 0–5 and 9–31 count as Susanoo. Amplifier 7 gets 0.0 toughness and knockback but
        // keeps the other modifier unless PerfectSusanooEvents treats 7 as full-body.
        boolean susanoo = isSusanooStyle(amplifier) || amplifier == 31;
        boolean fullBody = PerfectSusanooEvents.isFullSusanooStyle(amplifier);
        if (modifier.m_22209_().equals(TOUGHNESS_ID)) {
            return susanoo ? (fullBody ? 8.0 : 12.0) : 0.0;
        }
        if (modifier.m_22209_().equals(KNOCKBACK_ID)) {
            return susanoo ? (fullBody ? 0.75 : 1.0) : 0.0;
        }
        // Any other modifier, here only the one added first, gets 24.0 for full-body styles and
        // its own base amount otherwise.
        return fullBody ? 24.0 : modifier.m_22218_();
    }

    public static boolean isSusanooStyle(int style) {
        // && binds tighter than ||, so this is two closed ranges, 0–5 and 9–30. Negative values,
        // 6–8 and anything above 30 return false.
        return style >= 0 && style <= 5 || style >= 9 && style <= 30;
    }
}
