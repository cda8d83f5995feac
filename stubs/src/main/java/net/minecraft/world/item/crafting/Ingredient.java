// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.Ingredient, as the mod uses it. Not the real class.
package net.minecraft.world.item.crafting;

public final class Ingredient {
}
