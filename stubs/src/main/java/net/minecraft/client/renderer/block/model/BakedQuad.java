// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.block.model.BakedQuad, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
