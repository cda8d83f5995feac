// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.DimensionSpecialEffects, as the mod uses it. Not the real class.
package net.minecraft.client.renderer;

public abstract class DimensionSpecialEffects {
}
