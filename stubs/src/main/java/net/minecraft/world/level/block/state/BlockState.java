// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.BlockState, as the mod uses it. Not the real class.
package net.minecraft.world.level.block.state;

public class BlockState extends net.minecraft.world.level.block.state.BlockBehaviour.BlockStateBase {
}
