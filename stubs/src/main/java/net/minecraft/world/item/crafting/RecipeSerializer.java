// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.RecipeSerializer, as the mod uses it. Not the real class.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T extends net.minecraft.world.item.crafting.Recipe<?>> {
}
