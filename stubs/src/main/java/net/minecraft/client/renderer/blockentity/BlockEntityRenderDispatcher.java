// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
