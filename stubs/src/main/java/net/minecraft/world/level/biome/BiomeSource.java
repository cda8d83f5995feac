// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.biome.BiomeSource, as the mod uses it. Not the real class.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;

public abstract class BiomeSource implements BiomeResolver {
    public abstract Set<Holder<Biome>> m_207840_(); // possibleBiomes

    // one biome everywhere
    public static BiomeSource fixed(Holder<Biome> biome) {
        return new BiomeSource() {
            @Override public Set<Holder<Biome>> m_207840_() { return Set.of(biome); }
            @Override public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) { return biome; }
        };
    }
}
