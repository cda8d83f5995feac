// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.registries.IForgeRegistry, as the mod uses it. Not the real class.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends java.lang.Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();
    ResourceLocation getRegistryName();
    void register(String key, V value);
    void register(ResourceLocation key, V value);
    boolean containsKey(ResourceLocation key);
    boolean containsValue(V value);
    boolean isEmpty();
    /** The value under key, else the registry's default value (air, pig, ...), else null. */
    V getValue(ResourceLocation key);
    /** The key of value, else the registry's default key, else null. */
    ResourceLocation getKey(V value);
    Optional<ResourceKey<V>> getResourceKey(V value);
    ResourceLocation getDefaultKey();
    Set<ResourceLocation> getKeys();
    Collection<V> getValues();
    Set<Map.Entry<ResourceKey<V>, V>> getEntries();
}
