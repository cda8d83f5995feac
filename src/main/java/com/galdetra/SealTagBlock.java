/*
 * Defines a block with a thin upright outline, while its other behaviour comes from the property
 * chain given to the constructor.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SealTagBlock extends Block {
    public SealTagBlock() { super(BlockBehaviour.Properties.m_284310_().m_60910_().m_60955_().m_60966_().m_60918_(SoundType.f_56740_).m_60953_(s->5).m_222994_()); }
    /**
     * The box runs from (4,0,7) to (12,16,9): 8 wide on x, the full 0–16 in height and 2 deep on
     * z, centred on both x and z.
     */
    @Override public VoxelShape m_5940_(BlockState s, BlockGetter w, BlockPos p, CollisionContext ctx) { return Block.m_49796_(4,0,7,12,16,9); }
}
