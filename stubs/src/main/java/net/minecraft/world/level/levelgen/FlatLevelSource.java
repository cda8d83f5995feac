// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.FlatLevelSource, as the mod uses it. Not the real class.
// A flat world: its biome everywhere and its layers of blocks, one state per height from the level's bottom up, in every chunk.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FlatLevelSource extends net.minecraft.world.level.chunk.ChunkGenerator {
    private final List<BlockState> layers;

    /** No layers: only the biome (a void world). */
    public FlatLevelSource(BiomeSource biomeSource) { this(biomeSource, List.of()); }
    public FlatLevelSource(BiomeSource biomeSource, List<BlockState> layers) { super(biomeSource); this.layers = List.copyOf(layers); }
    /** The layer at the position's height, counted from the level's bottom; air above the layers. */
    @Override public BlockState generated(BlockGetter level, BlockPos pos) {
        int index = pos.m_123342_() - level.m_141937_();
        return index >= 0 && index < layers.size() ? layers.get(index) : Blocks.f_50016_.m_49966_();
    }
}
