/*
 * Fire block whose random tick turns fire newly created around it into itself. It records which
 * positions in the box from (-2,-1,-2) to (2,4,2) around it already hold Blocks.f_50083_, then
 * runs the inherited tick. Afterwards it replaces every position that now holds Blocks.f_50083_
 * and was not recorded with this block's own state, carrying over the fire properties.
 * Blocks.f_50083_ already present before the tick is left as it is.
 */
package com.galdetra;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Fire that turns vanilla fire newly spread around it into this block. */
public class DragonBlazeFireBlock extends FireBlock {
    public DragonBlazeFireBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public BlockState m_53470_(BlockGetter level, BlockPos pos) {
        return super.m_53470_(level, pos);
    }

    @Override
    public BlockState m_7417_(
            BlockState state,
            Direction direction,
            BlockState neighbourState,
            LevelAccessor level,
            BlockPos position,
            BlockPos neighbourPosition
    ) {
        // Unsupported fire becomes the default state of Blocks.f_50016_. Otherwise the freshly
        // computed state keeps the age copied from the current one.
        if (!m_7898_(state, level, position)) {
            return Blocks.f_50016_.m_49966_();
        }
        return m_53470_(level, position).m_61124_(f_53408_, state.m_61143_(f_53408_));
    }

    @Override
    public void m_213898_(
            BlockState state,
            ServerLevel level,
            BlockPos position,
            RandomSource random
    ) {
        // The snapshot must be taken before the inherited tick; without it every f_50083_ block in
        // the 150-position box would be converted, not only new ones. Positions are stored through
        // m_7949_ and matched by coordinates.
        Set<BlockPos> red = new HashSet<>();
        for (BlockPos candidate : BlockPos.m_121940_(position.m_7918_(-2, -1, -2), position.m_7918_(2, 4, 2))) {
            if (level.m_8055_(candidate).m_60713_(Blocks.f_50083_)) red.add(candidate.m_7949_());
        }
        super.m_213898_(state, level, position, random);
        for (BlockPos candidate : BlockPos.m_121940_(position.m_7918_(-2, -1, -2), position.m_7918_(2, 4, 2))) {
            BlockState existing = level.m_8055_(candidate);
            if (!existing.m_60713_(Blocks.f_50083_) || red.contains(candidate)) continue;
            // The state comes from m_53470_ at the new position, with the copied properties
            // written over it.
            BlockState purple = copyFireState(m_53470_(level, candidate), existing);
            level.m_7731_(candidate, purple, 3);
        }
    }

    /**
     * Copies the six properties f_53408_ to f_53413_ from source onto target and returns the
     * resulting state.
     */
    private BlockState copyFireState(BlockState target, BlockState source) {
        return target.m_61124_(f_53408_, source.m_61143_(f_53408_))
                .m_61124_(f_53409_, source.m_61143_(f_53409_))
                .m_61124_(f_53410_, source.m_61143_(f_53410_))
                .m_61124_(f_53411_, source.m_61143_(f_53411_))
                .m_61124_(f_53412_, source.m_61143_(f_53412_))
                .m_61124_(f_53413_, source.m_61143_(f_53413_));
    }
}
