// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.biome.BiomeResolver, as the mod uses it. Not the real class.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler); // getNoiseBiome
}
