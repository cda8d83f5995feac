// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator, as the mod uses it. Not the real class.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.BiomeSource;

public final class NoiseBasedChunkGenerator extends net.minecraft.world.level.chunk.ChunkGenerator {
    public NoiseBasedChunkGenerator(BiomeSource biomeSource) { super(biomeSource); }

    /** applyCarvers: the carvers that the biome of the chunk lists for the step carve it (carving itself is not modelled here: none is run). */
    public void m_213679_(net.minecraft.server.level.WorldGenRegion region, long seed, RandomState random, net.minecraft.world.level.biome.BiomeManager biomes,
                          net.minecraft.world.level.StructureManager structures, net.minecraft.world.level.chunk.ChunkAccess chunk, GenerationStep.Carving step) {
        Iterable<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver<?>>> carvers = net.minecraft.world.level.biome.Biome.plains().m_203334_().m_47536_().m_204187_(step);
    }
}
