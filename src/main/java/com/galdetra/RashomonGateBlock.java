/*
 * Declares a block whose state carries a direction and an anchor flag. The default state faces
 * north and is not an anchor, and the render shape hides every state except anchors.
 */
package com.galdetra;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** Gate block; only the anchor state renders a model. */
public final class RashomonGateBlock extends Block {
	public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
	public static final BooleanProperty ANCHOR = BooleanProperty.m_61465_("anchor");

	public RashomonGateBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// A newly placed block therefore stays invisible until something sets ANCHOR to true.
		this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ANCHOR, false));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		// Registers the two properties that every state of this block carries; the default state
		// set in the constructor assigns both.
		builder.m_61104_(new Property[]{FACING, ANCHOR});
	}

	@Override
	public RenderShape m_7514_(BlockState state) {
		return state.m_61143_(ANCHOR) ? RenderShape.MODEL : RenderShape.INVISIBLE;
	}
}
