// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.RecipeSerializer, as the mod uses it. Not the real class (recipes are not read from JSON here).
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T extends Recipe<?>> {
}
