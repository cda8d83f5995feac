// Stand-in for Minecraft 1.20.1: net.minecraft.world.SimpleContainer, as the mod uses it. Not the real class.
package net.minecraft.world;

public class SimpleContainer implements net.minecraft.world.Container {
}
