// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.registries.RegistryManager: every registry by key, in creation order. Not the real class.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The stand-in loader posts one RegisterEvent per registry of {@link #getRegistries()}, in that order: vanilla's
 * registries in vanilla's order (entity types before items, items before creative tabs), then the others as made.
 * Registries with no ForgeRegistries field (creative tabs, Palladium's) are made on first use by {@link #getOrCreate}.
 */
public class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager();
    static { ForgeRegistries.init(); } // Forge's registries come first, in ForgeRegistries order
    private final Map<ResourceLocation, ForgeRegistry<?>> registries = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <V> ForgeRegistry<V> getRegistry(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) registries.get(key.location());
    }
    @SuppressWarnings("unchecked")
    public synchronized <V> ForgeRegistry<V> getRegistry(ResourceLocation name) { return (ForgeRegistry<V>) registries.get(name); }
    public <V> ForgeRegistry<V> getOrCreate(ResourceKey<? extends Registry<V>> key) { return getOrCreate(key, null); }
    @SuppressWarnings("unchecked")
    public synchronized <V> ForgeRegistry<V> getOrCreate(ResourceKey<? extends Registry<V>> key, ResourceLocation defaultKey) {
        return (ForgeRegistry<V>) registries.computeIfAbsent(key.location(),
                k -> new ForgeRegistry<>((ResourceKey<Registry<V>>) key, defaultKey));
    }
    private static final List<String> VANILLA_ORDER = List.of("sound_event", "fluid", "mob_effect", "block", "entity_type", "item",
            "particle_type", "menu", "recipe_serializer", "attribute", "villager_profession", "point_of_interest_type", "loot_condition_type",
            "worldgen/carver", "worldgen/feature", "worldgen/structure_type", "worldgen/structure_piece", "creative_mode_tab");

    public synchronized List<ForgeRegistry<?>> getRegistries() {
        List<ForgeRegistry<?>> out = new ArrayList<>(registries.values());
        out.sort(java.util.Comparator.comparingInt(r -> {
            int i = r.getRegistryName().m_135827_().equals("minecraft") ? VANILLA_ORDER.indexOf(r.getRegistryName().m_135815_()) : -1;
            return i < 0 ? VANILLA_ORDER.size() : i;
        }));
        return out;
    }
}
