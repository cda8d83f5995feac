// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.BiomeSource;

public final class NoiseBasedChunkGenerator extends net.minecraft.world.level.chunk.ChunkGenerator {
    public NoiseBasedChunkGenerator(BiomeSource biomeSource) { super(biomeSource); }
}
