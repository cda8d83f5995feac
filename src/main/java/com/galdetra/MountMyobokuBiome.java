/*
 * Holds the registry key for the Mount Myoboku biome and adds its climate placement to a
 * caller-supplied consumer. addClimate sends two parameter points that are identical except for
 * the depth range.
 */
package com.galdetra;

import com.mojang.datafixers.util.Pair;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;

/** The Mount Myoboku biome key and its climate placement. */
public final class MountMyobokuBiome {
  /**
   * Key in the biome registry under the id galdetra:mount_myoboku.
   */
  public static final ResourceKey<Biome> KEY = ResourceKey.m_135785_(
      Registries.f_256952_, new ResourceLocation("galdetra", "mount_myoboku"));
  private MountMyobokuBiome() {}

  public static void addClimate(Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> output) {
    // Depth values 0 and 1 give depth ranges of -0.05 to 0.05 and 0.95 to 1.05, the fifth range of
    // each point.
    for (float depth : new float[] { 0.0f, 1.0f }) {
      output.accept(Pair.of(Climate.m_186798_(
          Climate.Parameter.m_186822_(0.25f, 0.65f), Climate.Parameter.m_186822_(0.35f, 0.65f),
          Climate.Parameter.m_186822_(0.30f, 0.75f), Climate.Parameter.m_186822_(-0.35f, -0.15f),
          Climate.Parameter.m_186822_(depth - 0.05f, depth + 0.05f),
          Climate.Parameter.m_186822_(0.35f, 0.75f), 0.0f), KEY));
    }
  }
}
