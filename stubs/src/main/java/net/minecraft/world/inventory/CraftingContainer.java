// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.CraftingContainer, as the mod uses it. Not the real class.
package net.minecraft.world.inventory;

public interface CraftingContainer extends net.minecraft.world.Container {
}
