/*
 * Wraps the carver lookup inside NoiseBasedChunkGenerator.applyCarvers. The biome's carvers for
 * the requested step are copied into a fresh list, and for the AIR step the ryuchi_cavern holder
 * from the region's registry is appended when it is missing.
 */
package com.galdetra.mixin;

import java.util.ArrayList;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Adds the Ryuchi Cavern carver to every biome's air carving step, unless the
 * biome already lists it.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class RyuchiCarverSelectionMixin {
  /**
   * The trailing parameters capture applyCarvers' own arguments; only region is used, to reach the
   * registry.
   */
  @Redirect(
      method = "applyCarvers",
      at = @At(
          value = "INVOKE",
          target = "Lnet/minecraft/world/level/biome/BiomeGenerationSettings;getCarvers(Lnet/minecraft/world/level/levelgen/GenerationStep$Carving;)Ljava/lang/Iterable;"))
  private Iterable<Holder<ConfiguredWorldCarver<?>>> galdetra$includeCavern(
      BiomeGenerationSettings settings,
      GenerationStep.Carving step,
      WorldGenRegion region,
      long seed,
      RandomState random,
      BiomeManager biomes,
      StructureManager structures,
      ChunkAccess chunk,
      GenerationStep.Carving original) {
    // A new list, so the biome's own carver collection is never changed.
    ArrayList<Holder<ConfiguredWorldCarver<?>>> result =
        new ArrayList<>();
    settings.m_204187_(step).forEach(result::add);
    // Other carving steps return the biome's carvers unchanged.
    if (step == GenerationStep.Carving.AIR) {
      // The holder is looked up by the key galdetra:ryuchi_cavern on every call.
      var holder = region.m_9598_().m_175515_(Registries.f_257003_).m_246971_(
          ResourceKey.m_135785_(Registries.f_257003_,
              new ResourceLocation("galdetra", "ryuchi_cavern")));
      // Example: a biome listing [a, b] yields [a, b, cavern], while one listing [a, cavern]
      // yields [a, cavern], so the cavern is never carved twice in one step.
      if (!result.contains(holder)) result.add(holder);
    }
    return result;
  }
}
