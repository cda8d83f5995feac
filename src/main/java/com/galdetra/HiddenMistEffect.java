/*
 * Declares a harmful mob effect with a fixed colour and no behaviour of its own.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class HiddenMistEffect extends MobEffect {
    public HiddenMistEffect() { super(MobEffectCategory.HARMFUL, 0xD8DEE2); }
}
