// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.block.BlockRenderDispatcher, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
