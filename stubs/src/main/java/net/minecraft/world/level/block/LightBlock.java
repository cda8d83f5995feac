// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.LightBlock, as the mod uses it. Not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike Minecraft, the full-block shape and MODEL render shape are inherited, and waterlogging
 * gives no water.
 */
public class LightBlock extends Block {
    public static final IntegerProperty f_153657_ = BlockStateProperties.f_153477_; // LEVEL

    public LightBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60953_(s -> s.m_61143_(f_153657_)));
        m_49959_(f_49792_.m_61090_().m_61124_(f_153657_, 15).m_61124_(BlockStateProperties.f_61362_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_153657_, BlockStateProperties.f_61362_); }
}
