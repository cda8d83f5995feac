// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.WorldGenRegion, as the mod uses it. Not the real class.
package net.minecraft.server.level;

public class WorldGenRegion implements net.minecraft.world.level.WorldGenLevel {
    /** setBlock: a block placed while a chunk generates. */
    @Override public boolean m_6933_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags, int recursion) { return net.minecraft.world.level.WorldGenLevel.super.m_6933_(pos, state, flags, recursion); }
}
