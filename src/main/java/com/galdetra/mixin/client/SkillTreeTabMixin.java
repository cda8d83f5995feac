/*
 * When a Palladium power tab finishes opening, a tab that is a TreePowerTab is handed to
 * SkillTreeNavigation.request; other tab kinds are left alone.
 */
package com.galdetra.mixin.client;

import com.galdetra.client.SkillTreeNavigation;

import net.threetag.palladium.client.screen.power.PowerTab;
import net.threetag.palladium.client.screen.power.TreePowerTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PowerTab.class, remap = false)
public abstract class SkillTreeTabMixin {

    @Inject(method = "onOpened", at = @At("TAIL"))
    private void galdetra$openLearningTree(CallbackInfo callback) {
        // The cast to Object is needed because the mixin class has no compile-time relation to
        // TreePowerTab.
        if ((Object) this instanceof TreePowerTab tab) {
            SkillTreeNavigation.request(tab);
        }
    }
}
