// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.ShapelessRecipe, the "minecraft:crafting_shapeless" recipe. Not the real class:
// its ingredients, each matched by one stack of the grid in any place, and a copy of its result.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final CraftingBookCategory category;
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(ResourceLocation id, CraftingBookCategory category, ItemStack result, List<Ingredient> ingredients) {
        this.id = id; this.category = category; this.result = result; this.ingredients = ingredients;
    }

    @Override public boolean m_5818_(Container container, Level level) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) if (!container.m_8020_(i).m_41619_()) stacks.add(container.m_8020_(i));
        return stacks.size() == ingredients.size() && assign(stacks, 0, new boolean[stacks.size()]);
    }

    /** Whether ingredients from index on can each take a different one of the stacks not yet taken. */
    private boolean assign(List<ItemStack> stacks, int index, boolean[] taken) {
        if (index == ingredients.size()) return true;
        for (int i = 0; i < stacks.size(); i++) {
            if (taken[i] || !ingredients.get(index).test(stacks.get(i))) continue;
            taken[i] = true;
            if (assign(stacks, index + 1, taken)) return true;
            taken[i] = false;
        }
        return false;
    }

    @Override public ItemStack m_5874_(Container container, RegistryAccess access) { return result.m_41777_(); }
    @Override public boolean m_8004_(int width, int height) { return width * height >= ingredients.size(); }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44077_; }
    @Override public CraftingBookCategory m_245232_() { return category; }

    /** Reads "ingredients" and "result". */
    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        @Override public ShapelessRecipe m_6729_(ResourceLocation id, JsonObject json) {
            List<Ingredient> ingredients = new ArrayList<>();
            // This stub accepts an empty "ingredients" list or one longer than nine, and an empty
            // list then matches an empty grid; the game's serializer throws a JsonParseException
            // for both.
            json.getAsJsonArray("ingredients").forEach(part -> ingredients.add(Ingredient.m_43917_(part)));
            return new ShapelessRecipe(id, ShapedRecipe.category(json), ShapedRecipe.m_151274_(json.getAsJsonObject("result")), ingredients);
        }
    }
}
