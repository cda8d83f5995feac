// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.ShapedRecipe, the "minecraft:crafting_shaped" recipe. Not the real class:
// a pattern of ingredients that matches anywhere in the grid, mirrored or not, and gives a copy of its result.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final CraftingBookCategory category;
    private final int width, height;
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    public ShapedRecipe(ResourceLocation id, CraftingBookCategory category, int width, int height, List<Ingredient> ingredients, ItemStack result) {
        this.id = id; this.category = category; this.width = width; this.height = height; this.ingredients = ingredients; this.result = result;
    }

    @Override public boolean m_5818_(Container container, Level level) {
        CraftingContainer grid = (CraftingContainer) container;
        for (int x = 0; x <= grid.m_39347_() - width; x++)
            for (int y = 0; y <= grid.m_39346_() - height; y++)
                if (matches(grid, x, y, false) || matches(grid, x, y, true)) return true;
        return false;
    }

    private boolean matches(CraftingContainer grid, int x, int y, boolean mirrored) {
        for (int i = 0; i < grid.m_39347_(); i++)
            for (int j = 0; j < grid.m_39346_(); j++) {
                int m = i - x, n = j - y;
                Ingredient ingredient = m < 0 || n < 0 || m >= width || n >= height ? Ingredient.f_43901_
                        : ingredients.get((mirrored ? width - m - 1 : m) + n * width);
                ItemStack stack = grid.m_8020_(i + j * grid.m_39347_());
                if (ingredient.m_43947_() ? !stack.m_41619_() : !ingredient.test(stack)) return false;
            }
        return true;
    }

    @Override public ItemStack m_5874_(Container container, RegistryAccess access) { return result.m_41777_(); }
    @Override public boolean m_8004_(int width, int height) { return width >= this.width && height >= this.height; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44076_; }
    @Override public CraftingBookCategory m_245232_() { return category; }

    /** itemStackFromJson: {"item": id, "count": n}. */
    public static ItemStack m_151274_(JsonObject json) {
        // This stub keeps a count below 1; the game's reader throws a JsonSyntaxException for it.
        return new ItemStack(item(json.get("item").getAsString()), json.has("count") ? json.get("count").getAsInt() : 1);
    }

    static net.minecraft.world.item.Item item(String id) {
        if (!net.minecraftforge.registries.ForgeRegistries.ITEMS.containsKey(new ResourceLocation(id))) throw new com.google.gson.JsonSyntaxException("Unknown item '" + id + "'");
        return net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }

    static CraftingBookCategory category(JsonObject json) {
        // Here a "category" that names no constant throws IllegalArgumentException, so
        // RecipeManager drops the recipe; the game's reader falls back to MISC.
        return CraftingBookCategory.valueOf(json.has("category") ? json.get("category").getAsString().toUpperCase(java.util.Locale.ROOT) : "MISC");
    }

    /** Reads "pattern" (rows of symbols, a space for an empty cell), "key" (symbol to ingredient) and "result". */
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        @Override public ShapedRecipe m_6729_(ResourceLocation id, JsonObject json) {
            List<String> rows = new ArrayList<>();
            json.getAsJsonArray("pattern").forEach(row -> rows.add(row.getAsString()));
            Map<String, JsonElement> key = json.getAsJsonObject("key").asMap();
            // Here short rows are padded with empty cells and blank border rows and columns are
            // kept; the game's serializer rejects rows of unequal width, patterns larger than
            // three by three and unused key symbols, and trims blank borders away.
            int width = rows.stream().mapToInt(String::length).max().orElse(0);
            List<Ingredient> ingredients = new ArrayList<>();
            for (String row : rows)
                for (int i = 0; i < width; i++) {
                    String symbol = i < row.length() ? row.substring(i, i + 1) : " ";
                    ingredients.add(symbol.equals(" ") ? Ingredient.f_43901_ : Ingredient.m_43917_(key.get(symbol)));
                }
            return new ShapedRecipe(id, category(json), width, rows.size(), ingredients, m_151274_(json.getAsJsonObject("result")));
        }
    }
}
