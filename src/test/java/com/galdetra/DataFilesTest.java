/*
 * Checks that the JSON data files the mod's code refers to by key are bundled as classpath
 * resources under /data, and that the ids inside those files point to further files or registry
 * entries that also exist. The helper resource opens a file and fails the test when it is missing.
 * The helper json builds a path from an id and a folder and parses the file. The helper id reads a
 * string member back as a ResourceLocation, so one lookup can lead to the next. Each test boots
 * the game as a dedicated server before it reads registries, and the last test also scans the main
 * sources for translation keys and looks each one up in the English language file.
 */
package com.galdetra;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

/** Each dimension, biome, structure, damage type and recipe the code names by key ships its file, and what a file names ships too. */
class DataFilesTest {
    /**
     * Fails with the missing path as the message instead of returning null, so every call is also
     * an existence check, even where the caller ignores the result of resource or json.
     */
    private static InputStream resource(String path) {
        InputStream in = DataFilesTest.class.getResourceAsStream("/data/" + path);
        assertNotNull(in, "data/" + path);
        return in;
    }

    /**
     * Parses the whole file as one JSON object; a file whose top level is an array or a primitive
     * makes getAsJsonObject throw, which fails the test.
     */
    private static JsonObject json(ResourceLocation id, String folder) {
        return JsonParser.parseReader(new InputStreamReader(resource(id.m_135827_() + "/" + folder + "/" + id.m_135815_() + ".json"), UTF_8)).getAsJsonObject();
    }

    /**
     * Fails the test when the member is absent, because get returns null and the next call then
     * throws. It also fails when the member is not a string, or when the string is not a valid id,
     * because the ResourceLocation constructor rejects it.
     */
    private static ResourceLocation id(JsonObject json, String member) {
        return new ResourceLocation(json.get(member).getAsString());
    }

    /**
     * For each level, the dimension file must exist and so must the dimension type it names. When
     * the generator's settings is a string id and not an inline object, that noise settings file
     * must exist too. Finally, the booted server must hold a level under the same key. The keys
     * come from six constants plus four ids written out here.
     */
    @Test
    void everyLevelTheCodeTravelsToHasItsDimensionTypeAndNoiseSettingsAndTheServerMakesIt() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        List<ResourceLocation> levels = new ArrayList<>();
        for (var key : List.of(KaguyaDimensions.LAVA, KaguyaDimensions.ICE, KaguyaDimensions.CORE, ChuninExams.DIMENSION, BeastBond.WORLD,
                SasukeRinneganEvents.GREEN_RINNEGAN_PLAINS)) levels.add(key.m_135782_());
        for (String path : List.of("kamui", "otsutsuki_ruins", "urashiki_realm", "daikokuten")) levels.add(new ResourceLocation("galdetra", path));
        for (ResourceLocation level : levels) {
            JsonObject dimension = json(level, "dimension");
            json(id(dimension, "type"), "dimension_type");
            JsonElement settings = dimension.getAsJsonObject("generator").get("settings");
            // An inline settings object has no separate file to check, so only a primitive is
            // followed.
            if (settings.isJsonPrimitive()) json(new ResourceLocation(settings.getAsString()), "worldgen/noise_settings");
            assertNotNull(game.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, level)), level::toString);
        }
        // Each Kaguya level shares one id between its level, its noise settings and the sky its type draws.
        for (var settings : List.of(KaguyaDimensions.LAVA_SETTINGS, KaguyaDimensions.ICE_SETTINGS, KaguyaDimensions.CORE_SETTINGS)) {
            JsonObject dimension = json(settings.m_135782_(), "dimension");
            // The test compares full ids, so a settings file under a different name fails even if
            // that file exists.
            assertEquals(settings.m_135782_(), id(dimension.getAsJsonObject("generator"), "settings"));
            assertEquals(settings.m_135782_(), id(json(id(dimension, "type"), "dimension_type"), "effects"));
        }
    }

    /**
     * Follows these chains in turn: the Myoboku biome, then its placed feature, its configured
     * feature and a registered feature type; the Ryuchi biome, then its cavern carver and a
     * registered carver type; each sage throne structure, then the mod's structure type and a
     * biome file.
     */
    @Test
    void theBiomesStructuresCarverAndFeatureTheCodeNamesShipWithWhatTheyName() throws Exception {
        StandinLoader.boot(Dist.DEDICATED_SERVER);
        JsonObject myoboku = json(MountMyobokuBiome.KEY.m_135782_(), "worldgen/biome");
        List<ResourceLocation> placed = new ArrayList<>();
        // Flattens the generation steps into one list, so the equality check that follows covers
        // every step at once.
        myoboku.getAsJsonArray("features").forEach(step -> step.getAsJsonArray().forEach(f -> placed.add(new ResourceLocation(f.getAsString()))));
        // The biome must place exactly one feature over all steps; an extra feature anywhere fails
        // this check.
        assertEquals(List.of(new ResourceLocation("galdetra", "mount_myoboku")), placed);
        JsonObject feature = json(id(json(placed.get(0), "worldgen/placed_feature"), "feature"), "worldgen/configured_feature");
        assertTrue(ForgeRegistries.FEATURES.containsKey(id(feature, "type")));
        json(RyuchiCaveBiome.KEY.m_135782_(), "worldgen/biome");
        JsonObject carver = json(new ResourceLocation("galdetra", "ryuchi_cavern"), "worldgen/configured_carver");
        assertTrue(ForgeRegistries.WORLD_CARVERS.containsKey(id(carver, "type")));
        for (var throne : List.of(SageThroneStructures.TOAD, SageThroneStructures.SNAKE)) {
            JsonObject structure = json(throne.m_135782_(), "worldgen/structure");
            assertEquals(GaldeTra.SAGE_THRONE_STRUCTURE.getId(), id(structure, "type"));
            // Reading biomes as a plain string means the structure names a single biome id. A tag
            // reference starting with # is not a valid ResourceLocation, so it would throw here.
            json(id(structure, "biomes"), "worldgen/biome");
        }
        // Each Kage estate is a village whose start pool places the estate's own template.
        JsonObject villages = JsonParser.parseReader(new InputStreamReader(resource("minecraft/tags/worldgen/structure/village.json"), UTF_8)).getAsJsonObject();
        for (VillageAllegiance.Village village : VillageAllegiance.Village.values()) {
            ResourceLocation estate = new ResourceLocation("galdetra", village.estate);
            // Checks for the estate id inside the array's JSON text, so the test only needs the id
            // to appear somewhere in the village tag.
            assertTrue(villages.getAsJsonArray("values").toString().contains(estate.toString()), estate::toString);
            JsonObject pool = json(id(json(estate, "worldgen/structure"), "start_pool"), "worldgen/template_pool");
            // Only the first element of the start pool is checked. Its location must be the
            // village/<estate> template, and the .nbt file for that template must ship under
            // structures.
            ResourceLocation template = id(pool.getAsJsonArray("elements").get(0).getAsJsonObject().getAsJsonObject("element"), "location");
            assertEquals(new ResourceLocation("galdetra", "village/" + village.estate), template);
            resource(template.m_135827_() + "/structures/" + template.m_135815_() + ".nbt");
        }
    }

    @Test
    void theDamageTypeAndTheRecipesTheCodeNamesShip() throws Exception {
        StandinLoader.boot(Dist.DEDICATED_SERVER);
        // The message id is compared as a literal string; DataJobsTest expects the same value from
        // the kokuyo damage source.
        assertEquals("galdetra.kokuyo", json(new ResourceLocation("galdetra", "kokuyo"), "damage_type").get("message_id").getAsString());
        // every recipe type the mod registers has a recipe, and each recipe makes a registered item
        for (ResourceLocation type : ForgeRegistries.RECIPE_SERIALIZERS.getKeys())
            if (type.m_135827_().equals("galdetra")) assertEquals(type, id(json(type, "recipes"), "type"));
        JsonObject kunai = json(new ResourceLocation("galdetra", "kunai"), "recipes");
        // "Kunai: 1 iron ingot above 1 stick."
        assertEquals("[\"I\",\"S\"]", kunai.getAsJsonArray("pattern").toString());
        assertEquals("minecraft:iron_ingot", kunai.getAsJsonObject("key").getAsJsonObject("I").get("item").getAsString());
        assertEquals("minecraft:stick", kunai.getAsJsonObject("key").getAsJsonObject("S").get("item").getAsString());
        // The result of each of these two recipes must name an item that exists in the item
        // registry.
        for (String recipe : List.of("kunai", "bingo_book"))
            assertTrue(ForgeRegistries.ITEMS.containsKey(id(json(new ResourceLocation("galdetra", recipe), "recipes").getAsJsonObject("result"), "item")));
    }

    /** A translation key the code spells out whole, e.g. "menu.galdetra.training.back" or "key.categories.galdetra". */
    private static final Pattern KEY = Pattern.compile("\"([a-zA-Z]+(?:\\.[a-z_]+)?\\.galdetra(?:\\.[a-z0-9_]+)*)\"");

    /**
     * Collects translation keys from the registries for every galdetra item, entity type and mob
     * effect, then adds every quoted key found in the main sources. It then asserts that no
     * collected key is missing from en_us.json.
     */
    @Test
    void everyItemEntityAndEffectOfTheModAndEveryKeyTheCodeSpellsOutHasAnEnglishLine() throws Exception {
        StandinLoader.boot(Dist.DEDICATED_SERVER);
        JsonObject english = JsonParser.parseReader(new InputStreamReader(
                DataFilesTest.class.getResourceAsStream("/assets/galdetra/lang/en_us.json"), UTF_8)).getAsJsonObject();
        List<String> keys = new ArrayList<>();
        ForgeRegistries.ITEMS.getEntries().forEach(e -> { if (e.getKey().m_135782_().m_135827_().equals("galdetra")) keys.add(e.getValue().m_5524_()); });
        ForgeRegistries.ENTITY_TYPES.getEntries().forEach(e -> { if (e.getKey().m_135782_().m_135827_().equals("galdetra")) keys.add(e.getValue().m_20675_()); });
        ForgeRegistries.MOB_EFFECTS.getEntries().forEach(e -> { if (e.getKey().m_135782_().m_135827_().equals("galdetra")) keys.add(e.getValue().m_19481_()); });
        // Falls back to the working directory when the basedir property is not set.
        try (Stream<Path> files = Files.walk(Path.of(System.getProperty("basedir", "."), "src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList())
                for (String line : Files.readAllLines(file))
                    if (!line.trim().startsWith("*") && !line.trim().startsWith("//"))
                        for (Matcher key = KEY.matcher(line); key.find(); ) keys.add(key.group(1));
        }
        // Keeping only the missing keys and comparing them with an empty list makes a failure
        // print every missing key at once.
        assertEquals(List.of(), keys.stream().filter(key -> !english.has(key)).toList());
    }
}
