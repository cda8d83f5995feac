// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.RecipeManager, the game's recipes. Not the real class: it reads
// data/<namespace>/recipes/**.json of the mods on the class path (ResourceManager.data), through the serializer its "type" names
// (the recipe serializer registry, or the game's shaped and shapeless ones); a type no serializer reads is left out.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    /** Reads the recipes of the mods on the class path. */
    public static RecipeManager load() {
        RecipeManager manager = new RecipeManager();
        ResourceManager.data("recipes", manager::read);
        return manager;
    }

    private void read(ResourceLocation id, JsonObject json) {
        ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
        RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.containsKey(type) ? ForgeRegistries.RECIPE_SERIALIZERS.getValue(type)
                : type.toString().equals("minecraft:crafting_shaped") ? RecipeSerializer.f_44076_
                : type.toString().equals("minecraft:crafting_shapeless") ? RecipeSerializer.f_44077_ : null;
        try {
            if (serializer != null) recipes.put(id, serializer.m_6729_(id, json));
        } catch (RuntimeException e) { // as the game: a recipe that does not parse (an unknown item) is left out and logged
            org.slf4j.LoggerFactory.getLogger(RecipeManager.class).error("Parsing error loading recipe {}: {}", id, e.getMessage());
        }
    }

    public Collection<Recipe<?>> m_44051_() { return recipes.values(); } // getRecipes

    /** The first crafting recipe that matches the grid (getRecipeFor with the crafting type). */
    public Optional<CraftingRecipe> getCraftingRecipeFor(CraftingContainer grid, Level level) {
        return recipes.values().stream().filter(r -> r instanceof CraftingRecipe && r.m_8004_(grid.m_39347_(), grid.m_39346_()) && r.m_5818_(grid, level))
                .map(r -> (CraftingRecipe) r).findFirst();
    }
}
