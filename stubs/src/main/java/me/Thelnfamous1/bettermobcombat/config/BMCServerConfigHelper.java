// Stand-in for Better Mob Combat (Forge 1.20.1): me.Thelnfamous1.bettermobcombat.config.BMCServerConfigHelper, as the mod's mixin names it. Not the real class.
// The server config's mob relations, read into each mob type's relation to the others.
package me.Thelnfamous1.bettermobcombat.config;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class BMCServerConfigHelper {
    private final Map<ResourceLocation, Map<String, String>> relations = new HashMap<>();

    public BMCServerConfigHelper(BMCServerConfig config, boolean log) {
        Map<String, String> merged = new LinkedHashMap<>(config.mob_relations);
        config.mob_relations_to_passives.forEach((key, value) -> merged.merge(key, "passive=" + value, (a, b) -> a + "," + b));
        config.mob_relations_to_hostiles.forEach((key, value) -> merged.merge(key, "hostile=" + value, (a, b) -> a + "," + b));
        merged.forEach((key, entries) -> read(log, key, entries));
    }

    /** One mob type's "target=RELATION" entries; a type id that does not parse is skipped (and logged when asked). */
    private void read(boolean log, String key, String entries) {
        ResourceLocation id = ResourceLocation.m_135820_(key);
        if (id == null) { if (log) System.err.println("[bettermobcombat] invalid mob type in mob relations: " + key); return; }
        for (String entry : entries.split(",")) {
            String[] parts = entry.trim().split("=", 2);
            if (parts.length == 2) relations.computeIfAbsent(id, k -> new HashMap<>()).put(parts[0].trim(), parts[1].trim());
        }
    }
}
