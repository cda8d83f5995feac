// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.ChunkGenerator, as the mod uses it. Not the real class (it generates nothing here).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;

public abstract class ChunkGenerator {
    protected final BiomeSource f_62137_; // biomeSource

    protected ChunkGenerator(BiomeSource biomeSource) { this.f_62137_ = biomeSource; }

    // getBaseHeight: nothing is generated here, so a column's height is what its level holds
    public int m_214096_(int x, int z, net.minecraft.world.level.levelgen.Heightmap.Types type, net.minecraft.world.level.BlockGetter level, net.minecraft.world.level.levelgen.RandomState random) {
        return level instanceof net.minecraft.world.level.LevelReader r ? r.m_6924_(type, x, z) : level.m_141937_();
    }
    public BiomeSource m_62218_() { return f_62137_; } // getBiomeSource
}
