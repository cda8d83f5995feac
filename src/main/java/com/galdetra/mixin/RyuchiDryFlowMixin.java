/*
 * Keeps dry caves dry. Before FlowingFluid.canSpreadTo runs, a fluid in either checked tag is
 * refused when RyuchiCaveFluids reports its target position as a dry cave.
 */
package com.galdetra.mixin;

import com.galdetra.RyuchiCaveFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FlowingFluid.class)
public abstract class RyuchiDryFlowMixin {
  @Inject(method = "canSpreadTo", at = @At("HEAD"), cancellable = true)
  private void galdetra$keepHabitatDry(
      BlockGetter level, BlockPos source, BlockState sourceState, Direction direction,
      BlockPos target, BlockState targetState, FluidState targetFluid, Fluid fluid,
      CallbackInfoReturnable<Boolean> callback) {
    // Fluids in other tags, and getters that are not LevelReaders, fall through to the original
    // check, since isDryCave needs a LevelReader.
    if ((fluid.m_205067_(FluidTags.f_13131_)
        || fluid.m_205067_(FluidTags.f_13132_))
        && level instanceof LevelReader reader
        && RyuchiCaveFluids.isDryCave(reader, target)) {
      // Returning false stops the spread into the target only; the source block is left as it is.
      callback.setReturnValue(false);
    }
  }
}
