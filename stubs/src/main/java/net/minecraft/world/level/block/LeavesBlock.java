// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.LeavesBlock, as the mod uses it. Not the real class.
package net.minecraft.world.level.block;

public class LeavesBlock extends net.minecraft.world.level.block.Block {
}
