/*
 * After each Palladium ability tick, on the side where the level's f_46443_ is false, passes the
 * ability instance to JutsuMastery.nativeTick and then AbilityPresentation.tick.
 */
package com.galdetra.mixin;

import com.galdetra.AbilityPresentation;
import com.galdetra.JutsuMastery;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbilityInstance.class, remap = false)
public abstract class JutsuMasteryAbilityMixin {
    /**
     * TAIL placement means both hooks see the ability state after the tick's own changes.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void galdetra$resetNativeCast(LivingEntity entity, IPowerHolder holder, CallbackInfo ci) {
        if (!entity.m_9236_().f_46443_) {
            JutsuMastery.nativeTick((AbilityInstance) (Object) this);
            AbilityPresentation.tick((AbilityInstance) (Object) this);
        }
    }
}
