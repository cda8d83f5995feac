/*
 * Maps a loadout jutsu to release keys, then turns that list into a sort position, a display label
 * and a search filter. releases tries fixed water and lightning cases, then the release tags of a
 * matching scroll item, then id and dependency matches against CreativeInventory.RELEASES. Lists
 * built from RELEASES keep its order, so their first entry decides the grouping.
 */
package com.galdetra.client;

import com.galdetra.CreativeInventory;
import com.galdetra.MeisuiJutsus;
import com.galdetra.RaimeiJutsus;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

/** Resolves a jutsu entry to release tags for grouping and search. */
final class LoadoutReleaseIndex {
    /**
     * Extra romanised names appended to the search text per release key; keys without an entry add
     * nothing, and one alias string can serve two keys.
     */
    private static final Map<String, String> ALIASES = Map.ofEntries(
        Map.entry("water_release", "suiton"), Map.entry("fire_release", "katon"),
        Map.entry("lightning_release", "raiton"), Map.entry("earth_release", "doton"),
        Map.entry("wind_release", "futon fuuton"), Map.entry("magnet_release", "jiton"),
        Map.entry("lava_release", "yoton youton"), Map.entry("boil_release", "futton"),
        Map.entry("storm_release", "ranton"), Map.entry("wood_release", "mokuton"),
        Map.entry("ice_release", "hyoton hyouton"), Map.entry("explosion_release", "bakuton explosive"),
        Map.entry("scorch_release", "shakuton"), Map.entry("yin_release", "inton"),
        Map.entry("yang_release", "yoton youton"), Map.entry("yin_yang_release", "onmyoton onmyouton"),
        Map.entry("crystal_release", "shoton shouton"), Map.entry("dust_release", "jinton particle"),
        Map.entry("dark_release", "meiton"), Map.entry("steel_release", "koton kouton"),
        Map.entry("swift_release", "jinton"), Map.entry("mud_release", "deiton"),
        Map.entry("typhoon_release", "taiton"));

    private LoadoutReleaseIndex() {}

    static List<String> releases(String menuId, AbilityInstance ability) {
        AbilityReference ref = ability.getReference();
        // The ability reference's id wins over the menu id whenever a reference exists.
        String id = ref == null ? menuId : ref.abilityId();
        if (Set.of("meisui", "meikai_no_uzu").contains(id) || MeisuiJutsus.isDominion(id))
            return List.of("water_release");
        if (Arrays.stream(RaimeiJutsus.Move.values()).anyMatch(m -> m.id.equals(id)))
            return List.of("lightning_release");
        // Looks up item galdetra:<id>_scroll; any releases it is tagged with are returned before
        // the fallback.
        Item scroll = ForgeRegistries.ITEMS.getValue(new ResourceLocation("galdetra", id + "_scroll"));
        List<String> tagged = CreativeInventory.RELEASES.stream()
            .filter(r -> scroll != null && CreativeInventory.inRelease(scroll, r)).toList();
        if (!tagged.isEmpty()) return tagged;
        // A release matches when it equals the id, prefixes it before an underscore, or is a
        // configured dependency, so fire_release_x matches fire_release if RELEASES holds it.
        return CreativeInventory.RELEASES.stream().filter(r ->
            id.equals(r) || id.startsWith(r + "_") || ability.getConfiguration().getDependencies().contains(r)).toList();
    }

    static int order(List<String> releases) {
        // An empty list sorts after every release via RELEASES.size().
        return releases.isEmpty() ? CreativeInventory.RELEASES.size()
            : CreativeInventory.RELEASES.indexOf(releases.get(0));
    }

    static String label(List<String> releases) {
        if (releases.isEmpty()) return "General Jutsu";
        return String.join(" / ", releases.stream().map(r -> {
            String[] words = r.split("_"); StringJoiner label = new StringJoiner(" ");
            // Title-cases each underscore word, so fire_release becomes Fire Release; words must
            // be non-empty because charAt(0) is read.
            for (String w : words)
                label.add(Character.toUpperCase(w.charAt(0)) + w.substring(1));
            return label.toString();
        }).toList());
    }

    static boolean matches(String query, String id, String name, List<String> releases) {
        String text = normalize(id + " " + name + " " + label(releases) + " "
            + String.join(" ", releases.stream().map(r -> ALIASES.getOrDefault(r, "")).toList()));
        // Every query word must appear as a substring; an empty query normalizes to one empty word
        // and matches everything.
        return Arrays.stream(normalize(query).split("\\s+")).allMatch(text::contains);
    }

    private static String normalize(String s) {
        // Removes accent marks after NFD, so a query like Yōton becomes yoton and hits both the
        // lava and yang aliases.
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ').strip();
    }
}
