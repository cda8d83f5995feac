// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer, as the mod uses it. Not the real class.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    public interface Factory<T extends CraftingRecipe> { T m_247200_(ResourceLocation id, CraftingBookCategory category); } // create

    private final Factory<T> constructor;

    public SimpleCraftingRecipeSerializer(Factory<T> constructor) { this.constructor = constructor; }

    public T create(ResourceLocation id, CraftingBookCategory category) { return constructor.m_247200_(id, category); }
    @Override public T m_6729_(ResourceLocation id, com.google.gson.JsonObject json) {
        // Here an unknown "category" throws IllegalArgumentException; the game's serializer falls
        // back to MISC.
        return create(id, CraftingBookCategory.valueOf(json.has("category") ? json.get("category").getAsString().toUpperCase(java.util.Locale.ROOT) : "MISC"));
    }
}
