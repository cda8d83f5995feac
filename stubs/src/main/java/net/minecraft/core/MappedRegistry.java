// Stand-in for Minecraft 1.20.1: net.minecraft.core.MappedRegistry: the one writable Registry here, a real map. Not the real class.
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T>, HolderLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();
    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }
    /**
     * Registering an id a second time replaces its value here. The game's registry rejects a
     * duplicate key, and it rejects any registration once it is frozen; nothing here is ever
     * frozen.
     */
    public synchronized Holder.Reference<T> register(ResourceLocation id, T value) {
        Holder.Reference<T> ref = byId.computeIfAbsent(id, i -> new Holder.Reference<>(this, ResourceKey.m_135785_(key, i)));
        if (ref.value != null) byValue.remove(ref.value);
        ref.value = value; byValue.put(value, ref);
        return ref;
    }
    public Holder.Reference<T> register(ResourceKey<T> k, T value) { return register(k.m_135782_(), value); }
    /** Sets which entries a tag holds (what loading a data pack's tags does). */
    public void m_205931_(Map<TagKey<T>, List<Holder<T>>> bound) { tags.putAll(bound); }
    public ResourceKey<? extends Registry<T>> m_123023_() { return key; }
    public ResourceLocation m_7981_(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.m_205785_().m_135782_(); }
    public Optional<ResourceKey<T>> m_7854_(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::m_205785_); }
    public T m_7745_(ResourceLocation id) { Holder.Reference<T> r = id == null ? null : byId.get(id); return r == null ? null : r.value; }
    public T m_6246_(ResourceKey<T> k) { return k == null ? null : m_7745_(k.m_135782_()); }
    public boolean m_7804_(ResourceLocation id) { Holder.Reference<T> r = byId.get(id); return r != null && r.value != null; }
    public Set<ResourceLocation> m_6566_() { Set<ResourceLocation> s = new LinkedHashSet<>(); byId.forEach((k, v) -> { if (v.value != null) s.add(k); }); return s; }
    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Set<Map.Entry<ResourceKey<T>, T>> s = new LinkedHashSet<>();
        for (Holder.Reference<T> r : byId.values()) if (r.value != null) s.add(Map.entry(r.m_205785_(), r.value));
        return s;
    }
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) { return Optional.ofNullable(byId.get(k.m_135782_())).filter(Holder.Reference::m_203633_); }
    public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> k) { return m_203636_(k); }
    public Stream<Holder.Reference<T>> m_214062_() { return byId.values().stream().filter(Holder.Reference::m_203633_); }
    public Holder<T> m_263177_(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.m_205709_(value); }
    public Optional<HolderSet<T>> m_203431_(TagKey<T> tag) { List<Holder<T>> l = tags.get(tag); return l == null ? Optional.empty() : Optional.of(HolderSet.m_205800_(l)); }
    public HolderLookup<T> m_255303_() { return this; }
    public int m_7447_(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? -1 : new java.util.ArrayList<>(byId.values()).indexOf(r); }
    public Optional<Holder.Reference<T>> m_203300_(int id) { java.util.List<Holder.Reference<T>> l = new java.util.ArrayList<>(byId.values()); return id >= 0 && id < l.size() ? Optional.of(l.get(id)).filter(Holder.Reference::m_203633_) : Optional.empty(); }
    public Iterator<T> iterator() { return m_214062_().map(Holder.Reference::m_203334_).iterator(); }
    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
