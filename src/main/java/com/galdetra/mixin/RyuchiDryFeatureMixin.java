/*
 * Intercepts each block placement in a WorldGenRegion. When the new state carries flood fluid and
 * the position lies in a dry cave, the block is placed in its dried form instead.
 */
package com.galdetra.mixin;

import com.galdetra.RyuchiCaveFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenRegion.class)
public abstract class RyuchiDryFeatureMixin {
  @Inject(method = "setBlock", at = @At("HEAD"), cancellable = true)
  private void galdetra$dryFeatureFluids(
      BlockPos pos, BlockState state, int flags, int depth,
      CallbackInfoReturnable<Boolean> callback) {
    WorldGenRegion region = (WorldGenRegion) (Object) this;
    if (RyuchiCaveFluids.hasFloodFluid(state) && RyuchiCaveFluids.isDryCave(region, pos)) {
      // The dried state goes through setBlock again, and that call's result becomes the return
      // value; the original wet placement is skipped.
      callback.setReturnValue(region.m_6933_(
          pos, RyuchiCaveFluids.dryState(state), flags, depth));
    }
  }
}
