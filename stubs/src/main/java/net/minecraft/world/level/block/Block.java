// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.Block, as the mod uses it. Not the real class.
package net.minecraft.world.level.block;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour implements net.minecraft.world.level.ItemLike {
}
