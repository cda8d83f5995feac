// Stand-in for Minecraft 1.20.1: net.minecraft.world.SimpleMenuProvider, as the mod uses it. Not the real class.
package net.minecraft.world;

public final class SimpleMenuProvider implements net.minecraft.world.MenuProvider {
}
