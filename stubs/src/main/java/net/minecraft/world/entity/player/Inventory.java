// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.player.Inventory, as the mod uses it. Not the real class.
package net.minecraft.world.entity.player;

public class Inventory implements net.minecraft.world.Container {
}
