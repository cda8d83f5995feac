// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer implements net.minecraft.server.packs.resources.ResourceManagerReloadListener {
}
