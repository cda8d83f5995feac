/*
 * Before each non-passenger entity tick, four interceptors are asked in turn whether they take
 * over the entity; the first that does stops the rest, and the tick is skipped. FullCounter and
 * MomoshikiRedRinnegan then close their per-entity tick state whether or not the tick ran.
 */
package com.galdetra.mixin;

import com.galdetra.ChibakuTenseiCoreEntity;
import com.galdetra.FullCounter;
import com.galdetra.MomoshikiRedRinnegan;
import com.galdetra.RashomonBarrier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips an entity's tick when one of the interceptors claims it, and always
 * closes the per-entity counter tick afterwards.
 */
@Mixin(ServerLevel.class)
public abstract class RashomonProjectileMixin {
  @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
  private void galdetra$blockProjectile(Entity entity, CallbackInfo callback) {
    if (MomoshikiRedRinnegan.intercept(entity)
        || FullCounter.intercept(entity)
        || RashomonBarrier.intercept(entity)
        || ChibakuTenseiCoreEntity.interceptProjectile(entity)) {
      // Cancelling at HEAD returns before the method body, so the RETURN hook below never runs;
      // the end calls have to be made here instead.
      FullCounter.endProjectileTick();
      MomoshikiRedRinnegan.endProjectileTick();
      callback.cancel();
    }
  }

  @Inject(method = "tickNonPassenger", at = @At("RETURN"))
  private void galdetra$endCounterTick(Entity entity, CallbackInfo callback) {
    FullCounter.endProjectileTick();
    MomoshikiRedRinnegan.endProjectileTick();
  }
}
