// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.RecipeManager, the game's recipes. Not the real class: it reads
// data/<namespace>/recipes/**.json from the jar or folder of each mod on the class path, through the serializer its "type" names
// (the recipe serializer registry, or the game's shaped and shapeless ones); a type no serializer reads is left out.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class RecipeManager {
    private static final Pattern RECIPE = Pattern.compile("data/([^/]+)/recipes/(.+)\\.json");
    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    /** Reads the recipes of every mod whose META-INF/mods.toml the loader finds. */
    public static RecipeManager load(ClassLoader loader) {
        RecipeManager manager = new RecipeManager();
        try {
            manager.readAll(loader);
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read the recipes", e);
        }
        return manager;
    }

    private void readAll(ClassLoader loader) throws java.io.IOException, java.net.URISyntaxException {
        for (URL toml : java.util.Collections.list(loader.getResources("META-INF/mods.toml"))) {
            if (toml.getProtocol().equals("jar")) {
                String jar = toml.getPath().substring("file:".length(), toml.getPath().indexOf("!/"));
                try (JarFile file = new JarFile(new File(new java.net.URI("file:" + jar)))) {
                    for (var entry : java.util.Collections.list(file.entries()))
                        if (RECIPE.matcher(entry.getName()).matches()) read(entry.getName(), new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                }
            } else {
                Path root = Paths.get(toml.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path path : files.filter(Files::isRegularFile).toList()) {
                        String name = root.relativize(path).toString().replace(File.separatorChar, '/');
                        if (RECIPE.matcher(name).matches()) read(name, Files.readString(path));
                    }
                }
            }
        }
    }

    private void read(String name, String text) {
        Matcher match = RECIPE.matcher(name);
        if (!match.matches()) return;
        ResourceLocation id = new ResourceLocation(match.group(1), match.group(2));
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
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
