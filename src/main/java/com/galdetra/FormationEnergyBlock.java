/*
 * Block that cannot be broken normally: strength -1, resistance 3,600,000 and constant light level
 * 15. It hides faces it shares with other blocks of the same type, and its overrides return fixed
 * values whatever the state or position.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class FormationEnergyBlock extends Block {
    public FormationEnergyBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60955_()
                .m_60913_(-1.0F, 3_600_000.0F)
                .m_60953_(state -> 15)
                .m_60918_(SoundType.f_154654_)
                .m_222994_());
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState adjacent, Direction side) {
        // Faces between two FormationEnergyBlocks are skipped; other neighbours fall back to the
        // inherited rule.
        return adjacent.m_60713_(this) || super.m_6104_(state, adjacent, side);
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        // Returns 1.0 whatever the state or position.
        return 1.0F;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }
}
