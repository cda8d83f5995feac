// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.RecipeSerializer, as the mod uses it. Not the real class:
// reads a recipe from its JSON (the network form is not needed here); the shaped and shapeless crafting serializers.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapedRecipe> f_44076_ = new ShapedRecipe.Serializer(); // SHAPED_RECIPE, "minecraft:crafting_shaped"
    RecipeSerializer<ShapelessRecipe> f_44077_ = new ShapelessRecipe.Serializer(); // SHAPELESS_RECIPE, "minecraft:crafting_shapeless"

    T m_6729_(net.minecraft.resources.ResourceLocation id, com.google.gson.JsonObject json); // fromJson
}
