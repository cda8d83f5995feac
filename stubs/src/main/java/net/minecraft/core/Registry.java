// Stand-in for Minecraft 1.20.1: net.minecraft.core.Registry, as the mod uses it: a map from ResourceLocation to value (see MappedRegistry). Not the real class.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();
    ResourceLocation m_7981_(T value);
    Optional<ResourceKey<T>> m_7854_(T value);
    T m_7745_(ResourceLocation id);
    T m_6246_(ResourceKey<T> key);
    boolean m_7804_(ResourceLocation id);
    Set<ResourceLocation> m_6566_();
    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);
    Holder<T> m_263177_(T value);
    Optional<HolderSet<T>> m_203431_(TagKey<T> tag);
    HolderLookup<T> m_255303_();
    /** The value's number, in the order values were registered (-1 if it is not here). */
    int m_7447_(T value);
    Optional<Holder.Reference<T>> m_203300_(int id);
    default Iterable<Holder<T>> m_206058_(TagKey<T> tag) { return m_203431_(tag).<Iterable<Holder<T>>>map(s -> s).orElse(java.util.List.of()); }
    default Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(m_7745_(id)); }
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) { return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key)); }
    default Stream<T> m_123024_() { return java.util.stream.StreamSupport.stream(spliterator(), false); }
    default ResourceLocation getKey(T value) { return m_7981_(value); }
    default T get(ResourceLocation id) { return m_7745_(id); }
    default T getValue(ResourceLocation id) { return m_7745_(id); }
    default boolean containsKey(ResourceLocation id) { return m_7804_(id); }
    default Set<ResourceLocation> keySet() { return m_6566_(); }
    default Set<Map.Entry<ResourceKey<T>, T>> entrySet() { return m_6579_(); }
    default Stream<T> stream() { return m_123024_(); }
    /** Registers a value under an id (what DeferredRegister/RegisterEvent do here). */
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) { ((MappedRegistry<V>) registry).register(id, value); return value; }
}
