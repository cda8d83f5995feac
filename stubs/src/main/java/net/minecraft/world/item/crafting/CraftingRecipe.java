// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.CraftingRecipe, as the mod uses it. Not the real class.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends net.minecraft.world.item.crafting.Recipe<net.minecraft.world.inventory.CraftingContainer> {
}
