/*
 * Makes Palladium's PowerHandler treat a power that CommandPowerRemoval marks as removed for the
 * handler's entity as invalid during tick, and as having persistent data when its holder is
 * removed. Both checks combine the original answer with the removal marker.
 */
package com.galdetra.mixin;

import com.galdetra.CommandPowerRemoval;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PowerHandler.class, remap = false)
public abstract class RemovedPowerHolderMixin {
  @Shadow @Final private LivingEntity entity;

  @Redirect(
      method = "tick",
      at = @At(value = "INVOKE", target = "Lnet/threetag/palladium/power/IPowerHolder;isInvalid()Z"))
  private boolean galdetra$invalidateRemovedPower(IPowerHolder holder) {
    // Holders that are already invalid stay invalid; a valid holder becomes invalid once its power
    // id is marked removed.
    return holder.isInvalid() || CommandPowerRemoval.isRemoved(entity, holder.getPower().getId());
  }

  @Redirect(
      method = "removePowerHolder(Lnet/minecraft/resources/ResourceLocation;)V",
      at = @At(value = "INVOKE", target = "Lnet/threetag/palladium/power/Power;hasPersistentData()Z"))
  private boolean galdetra$keepRemovedPowerProgress(Power power) {
    return power.hasPersistentData()
        || CommandPowerRemoval.isRemoved(entity, power.getId());
  }
}
