/*
 * Stops Palladium's PowerCollector from adding any power whose id CommandPowerRemoval marks as
 * removed for the collector's entity, so none of those powers is gathered again.
 */
package com.galdetra.mixin;

import com.galdetra.CommandPowerRemoval;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerValidator;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PowerCollector.class, remap = false)
public abstract class RemovedPowerProviderMixin {
  @Shadow @Final private LivingEntity entity;

  @Inject(method = "addPower", at = @At("HEAD"), cancellable = true)
  private void galdetra$skipRemovedPower(
      Power power, Supplier<IPowerValidator> validator, CallbackInfo ci) {
    // The null check comes first because getId is called on the power; a null power goes on to the
    // original method.
    if (power != null && CommandPowerRemoval.isRemoved(entity, power.getId())) ci.cancel();
  }
}
