// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.LiquidBlock, as the mod uses it. Not the real class.
package net.minecraft.world.level.block;

public class LiquidBlock extends net.minecraft.world.level.block.Block {
}
