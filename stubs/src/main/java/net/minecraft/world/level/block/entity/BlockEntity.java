// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.BlockEntity, as the mod uses it. Not the real class.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos f_58858_; // worldPosition
    private BlockState blockState;

    protected BlockEntity(BlockPos pos, BlockState state) { this.f_58858_ = pos.m_7949_(); this.blockState = state; }

    public BlockPos m_58899_() { return f_58858_; } // getBlockPos
    public BlockState m_58900_() { return blockState; } // getBlockState
    public void m_155250_(BlockState state) { blockState = state; } // setBlockState
}
