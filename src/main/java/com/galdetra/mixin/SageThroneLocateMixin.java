/*
 * After ChunkGenerator.findNearestMapStructure finishes its own search, a search for the toad or
 * snake Sage throne is answered by SageThroneStructures.nearest. It receives the level, the
 * targets, the centre, the unexplored flag and the original result.
 */
package com.galdetra.mixin;

import com.mojang.datafixers.util.Pair;
import com.galdetra.SageThroneStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkGenerator.class)
public abstract class SageThroneLocateMixin {
  @Inject(method = "findNearestMapStructure", at = @At("RETURN"), cancellable = true)
  private void galdetra$locateThrone(
      ServerLevel level,
      HolderSet<Structure> targets,
      BlockPos center,
      int radius,
      boolean findUnexplored,
      CallbackInfoReturnable<Pair<BlockPos, Holder<Structure>>> callback) {
    // If any target holder matches TOAD or SNAKE, the whole result is replaced, even when the
    // targets include other structures; radius is not passed on.
    if (targets.m_203614_().anyMatch(holder -> holder.m_203565_(SageThroneStructures.TOAD)
        || holder.m_203565_(SageThroneStructures.SNAKE))) {
      callback.setReturnValue(SageThroneStructures.nearest(
          level, targets, center, findUnexplored, callback.getReturnValue()));
    }
  }
}
