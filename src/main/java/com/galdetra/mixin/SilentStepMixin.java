/*
 * Silences the footsteps of living entities under the SILENT_STEP effect by cancelling
 * playStepSound at its start.
 */
package com.galdetra.mixin;

import com.galdetra.ShinobiTacticsSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Both classes are targeted because Player has its own playStepSound, which a hook on Entity would
 * not reach.
 */
@Mixin({Entity.class, Player.class})
public abstract class SilentStepMixin {
  @Inject(method = "playStepSound", at = @At("HEAD"), cancellable = true)
  private void galdetra$silentStep(BlockPos position, BlockState state, CallbackInfo callback) {
    // Non-living entities always keep their step sounds.
    if ((Object) this instanceof LivingEntity living
        && living.m_21023_(ShinobiTacticsSupport.SILENT_STEP.get())) {
      callback.cancel();
    }
  }
}
