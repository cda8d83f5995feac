/*
 * Hooks the tail of ChunkGenerator.applyBiomeDecoration and hands the decorated chunk and its
 * generation level to RyuchiCaveFluids.drainChunk.
 */
package com.galdetra.mixin;

import com.galdetra.RyuchiCaveFluids;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drains cave fluids from a chunk once its biome decoration is done. */
@Mixin(ChunkGenerator.class)
public abstract class RyuchiDryDecorationMixin {
  /**
   * TAIL runs after the decoration body, so fluids placed by features are already in the chunk
   * when drainChunk sees it.
   */
  @Inject(
      method = "applyBiomeDecoration",
      at = @At("TAIL"))
  private void galdetra$drainAquifers(
      WorldGenLevel level,
      ChunkAccess chunk,
      StructureManager structures,
      CallbackInfo callback) {
    RyuchiCaveFluids.drainChunk((LevelAccessor) level, chunk, false);
  }
}
