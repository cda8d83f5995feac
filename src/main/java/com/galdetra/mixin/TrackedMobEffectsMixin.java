/*
 * Reports each mob effect change on a living entity to PlayerEffectTracking: additions and updates
 * go to changed, removals go to removed. Every hook runs at TAIL, after vanilla has applied the
 * change, so the tracker sees the entity's resulting effect state.
 */
package com.galdetra.mixin;

import com.galdetra.PlayerEffectTracking;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class TrackedMobEffectsMixin {
    @Inject(method = "onEffectAdded", at = @At("TAIL"))
    private void galdetra$trackAddedEffect(MobEffectInstance effect, Entity source, CallbackInfo ci) {
        // Casting through Object lets the mixin refer to the target LivingEntity instance.
        PlayerEffectTracking.changed((LivingEntity) (Object) this, effect);
    }

    @Inject(method = "onEffectUpdated", at = @At("TAIL"))
    private void galdetra$trackUpdatedEffect(MobEffectInstance effect, boolean reapplyAttributes, Entity source,
            CallbackInfo ci) {
        PlayerEffectTracking.changed((LivingEntity) (Object) this, effect);
    }

    @Inject(method = "onEffectRemoved", at = @At("TAIL"))
    private void galdetra$trackRemovedEffect(MobEffectInstance effect, CallbackInfo ci) {
        // Removal is reported separately because the effect is no longer on the entity.
        PlayerEffectTracking.removed((LivingEntity) (Object) this, effect);
    }
}
