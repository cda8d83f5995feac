// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.LevelChunkSection, as the mod uses it. Not the real class:
// only the section's 4x4x4 biome cells (its blocks live in the level's map).
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;

public class LevelChunkSection {
    @SuppressWarnings("unchecked") private Holder<Biome>[] biomes = new Holder[64];

    public LevelChunkSection() { java.util.Arrays.fill(biomes, Biome.plains()); }

    private static int index(int x, int y, int z) { return (y & 3) << 4 | (z & 3) << 2 | (x & 3); }
    public PalettedContainerRO<Holder<Biome>> m_187996_() { Holder<Biome>[] copy = biomes.clone(); return (x, y, z) -> copy[index(x, y, z)]; } // getBiomes
    public Holder<Biome> m_204433_(int x, int y, int z) { return biomes[index(x, y, z)]; } // getNoiseBiome
    // refills every cell from the resolver; the arguments are the section's lowest quart coordinates
    public void m_280631_(BiomeResolver resolver, Climate.Sampler sampler, int quartX, int quartY, int quartZ) { // fillBiomesFromNoise
        @SuppressWarnings("unchecked") Holder<Biome>[] next = new Holder[64];
        for (int y = 0; y < 4; y++) for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++)
            next[index(x, y, z)] = resolver.m_203407_(quartX + x, quartY + y, quartZ + z, sampler);
        biomes = next;
    }
}
