// Stand-in for Minecraft 1.20.1: net.minecraft.core.Holder, as the mod uses it. Not the real class.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();
    Optional<ResourceKey<T>> m_203543_();
    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(k -> k == key).orElse(false); }
    default boolean m_203656_(TagKey<T> tag) { return false; }
    default boolean m_203633_() { return true; }
    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }

    record Direct<T>(T m_203334_) implements Holder<T> {
        public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
    }
    /** A registry entry: its key, its value once registered, and tag membership asked of its registry. */
    public static class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> owner;
        private final ResourceKey<T> key;
        T value;
        Reference(MappedRegistry<T> owner, ResourceKey<T> key) { this.owner = owner; this.key = key; }
        public ResourceKey<T> m_205785_() { return key; }
        public ResourceKey<T> key() { return key; }
        public T m_203334_() { if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner); return value; }
        public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        public boolean m_203633_() { return value != null; }
        @Override public boolean m_203656_(TagKey<T> tag) { return owner.m_203431_(tag).map(s -> s.m_203333_(this)).orElse(false); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
