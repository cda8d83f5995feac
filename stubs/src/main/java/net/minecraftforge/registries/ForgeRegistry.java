// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.registries.ForgeRegistry. Not the real class.
// A view of the vanilla registry with the same key (BuiltInRegistries.registry(key)), so ForgeRegistries.X and
// BuiltInRegistries hold the same entries; adds Forge's default key (air, pig, ...).
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final ResourceLocation defaultKey;
    private final Registry<V> vanilla;

    ForgeRegistry(ResourceKey<Registry<V>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
        this.vanilla = BuiltInRegistries.registry(key);
    }

    /** The vanilla registry this one shows. */
    public Registry<V> getVanillaRegistry() { return vanilla; }
    @Override public ResourceKey<Registry<V>> getRegistryKey() { return key; }
    @Override public ResourceLocation getRegistryName() { return key.location(); }
    @Override public void register(String name, V value) { register(new ResourceLocation(name), value); }
    @Override
    public synchronized void register(ResourceLocation name, V value) {
        if (value == null) throw new IllegalArgumentException("Can't register null under " + name + " in " + getRegistryName());
        V old = vanilla.m_7745_(name);
        if (old != null && old != value) throw new IllegalStateException("Duplicate registration " + name + " in " + getRegistryName());
        ResourceLocation oldName = vanilla.m_7981_(value);
        if (oldName != null && !oldName.equals(name))
            throw new IllegalStateException("The object " + value + " is already registered as " + oldName + " in " + getRegistryName());
        Registry.m_122965_(vanilla, name, value);
    }
    @Override public boolean containsKey(ResourceLocation name) { return vanilla.m_7804_(name); }
    @Override public boolean containsValue(V value) { return vanilla.m_7981_(value) != null; }
    @Override public boolean isEmpty() { return vanilla.m_6566_().isEmpty(); }
    @Override
    public V getValue(ResourceLocation name) {
        V v = vanilla.m_7745_(name);
        return v != null || defaultKey == null ? v : vanilla.m_7745_(defaultKey);
    }
    @Override
    public ResourceLocation getKey(V value) {
        ResourceLocation k = vanilla.m_7981_(value);
        return k != null ? k : defaultKey;
    }
    @Override public Optional<ResourceKey<V>> getResourceKey(V value) { return vanilla.m_7854_(value); }
    @Override public ResourceLocation getDefaultKey() { return defaultKey; }
    @Override public Set<ResourceLocation> getKeys() { return Collections.unmodifiableSet(vanilla.m_6566_()); }
    /**
     * The list is copied at the time of the call, so values registered later do not appear in it,
     * unlike Forge's getValues, which returns an unmodifiable view of the registry.
     */
    @Override public Collection<V> getValues() { return vanilla.m_123024_().toList(); }
    @Override public Set<Map.Entry<ResourceKey<V>, V>> getEntries() { return vanilla.m_6579_(); }
    @Override public Iterator<V> iterator() { return vanilla.iterator(); }
    @Override public String toString() { return "Registry[" + getRegistryName() + "]"; }
}
