/*
 * Declares a block drawn with RenderShape.INVISIBLE whose first shape query always returns
 * Shapes.m_83040_, while the second returns that shape only for a collision context carrying an
 * entity and Shapes.m_83144_ otherwise.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WaterPrisonBarrierBlock extends Block {
    public WaterPrisonBarrierBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(final BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(final BlockState state, final BlockGetter level,
            final BlockPos position, final CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    public VoxelShape m_5939_(final BlockState state, final BlockGetter level,
            final BlockPos position, final CollisionContext context) {
        // An EntityCollisionContext whose m_193113_ is null falls through to Shapes.m_83144_, like
        // a non-entity context.
        if (context instanceof EntityCollisionContext entityContext
                && entityContext.m_193113_() != null) {
            return Shapes.m_83040_();
        }
        return Shapes.m_83144_();
    }
}
