// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.FallingBlock, as the mod uses it. Not the real class.
package net.minecraft.world.level.block;

public class FallingBlock extends net.minecraft.world.level.block.Block {
}
