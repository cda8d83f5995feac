/*
 * Declares a beneficial mob effect with a fixed colour and no behaviour of its own.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class HidingInWaterEffect extends MobEffect {
    public HidingInWaterEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x239FEA);
    }
}
