/*
 * Declares a neutral mob effect with colour 0x8DEBFF and no behaviour of its own.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class WindChargedEffect extends MobEffect {

    public WindChargedEffect() {
        super(MobEffectCategory.NEUTRAL, 0x8DEBFF);
    }
}
