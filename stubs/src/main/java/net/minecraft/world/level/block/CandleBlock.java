// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.CandleBlock, as the mod uses it. Not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * States and defaults only here; the game's candle can also be lit and stacked up to four in one
 * block.
 */
public class CandleBlock extends Block {
    public static final IntegerProperty f_152790_ = BlockStateProperties.f_155994_; // CANDLES
    public static final BooleanProperty f_152791_ = BlockStateProperties.f_61443_; // LIT

    public CandleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_152790_, 1).m_61124_(f_152791_, false).m_61124_(BlockStateProperties.f_61362_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_152790_, f_152791_, BlockStateProperties.f_61362_); }
}
