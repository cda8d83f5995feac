// Stand-in for Minecraft 1.20.1: net.minecraft.world.InteractionResultHolder, as the mod uses it. Not the real class.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
