// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.chunk.ChunkGenerator, as the mod uses it. Not the real class: only a flat
// generator makes blocks here (its layers, read by the level where nothing was set); terrain, structures and features are the host's.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;

public abstract class ChunkGenerator {
    protected final BiomeSource f_62137_; // biomeSource

    protected ChunkGenerator(BiomeSource biomeSource) { this.f_62137_ = biomeSource; }

    // getBaseHeight: a column's height is what its level holds
    public int m_214096_(int x, int z, net.minecraft.world.level.levelgen.Heightmap.Types type, net.minecraft.world.level.BlockGetter level, net.minecraft.world.level.levelgen.RandomState random) {
        return level instanceof net.minecraft.world.level.LevelReader r ? r.m_6924_(type, x, z) : level.m_141937_();
    }
    public BiomeSource m_62218_() { return f_62137_; } // getBiomeSource
    /** The block this generator makes at the position, which the level holds there until it is changed (air: no terrain is made here). */
    public net.minecraft.world.level.block.state.BlockState generated(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
    }

    // Structures and features are not generated here: the searches find none and decoration places nothing.
    /** getStructureGeneratingAt: the structure among these that starts in the chunk, with its position. */
    protected static com.mojang.datafixers.util.Pair<net.minecraft.core.BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure>> m_223181_(
            java.util.Set<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure>> structures, net.minecraft.world.level.LevelReader level, net.minecraft.world.level.StructureManager manager,
            boolean skipKnown, net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement, net.minecraft.world.level.ChunkPos chunk) {
        return null;
    }
    /** findNearestMapStructure: the nearest of these structures, searched from the chunk at the center (as /locate does). */
    public com.mojang.datafixers.util.Pair<net.minecraft.core.BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure>> m_223037_(
            net.minecraft.server.level.ServerLevel level, net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.structure.Structure> structures, net.minecraft.core.BlockPos center, int radius, boolean skipKnown) {
        return m_223181_(structures.m_203614_().collect(java.util.stream.Collectors.toSet()), level, level.m_215010_(), skipKnown, null, new net.minecraft.world.level.ChunkPos(center));
    }
    /** applyBiomeDecoration: the features of the chunk's biomes. */
    public void m_213609_(net.minecraft.world.level.WorldGenLevel level, ChunkAccess chunk, net.minecraft.world.level.StructureManager manager) {}
}
