/*
 * Declares a beneficial mob effect with colour 0x72965A and no overrides of its own.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class ChameleonCloakEffect extends MobEffect {
    public ChameleonCloakEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x72965A);
    }
}
