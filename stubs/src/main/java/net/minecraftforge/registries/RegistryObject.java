// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.registries.RegistryObject, as the mod uses it. Not the real class.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A name in a registry; its value is looked up there, so it is present once the RegisterEvent has run. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<?>> registryKey;
    private volatile T value;

    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) { this.name = name; this.registryKey = registryKey; }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return new RegistryObject<>(name, registry.getRegistryKey());
    }
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey, String modid) {
        return new RegistryObject<>(name, registryKey);
    }

    @SuppressWarnings("unchecked")
    private T value() {
        // Forge sets this value when the registry's event fires. This stub instead looks the name
        // up in the built-in registry whenever the cached value is still null, and it keeps the
        // first non-null result.
        if (value == null) {
            value = (T) net.minecraft.core.registries.BuiltInRegistries.<Object>registry((ResourceKey<Registry<Object>>) registryKey).m_7745_(name);
        }
        return value;
    }
    @Override
    public T get() { return Objects.requireNonNull(value(), () -> "Registry Object not present: " + name); }
    public ResourceLocation getId() { return name; }
    @SuppressWarnings("unchecked")
    public ResourceKey<T> getKey() { return ResourceKey.create((ResourceKey<? extends Registry<T>>) (Object) registryKey, name); }
    public boolean isPresent() { return value() != null; }
    public void ifPresent(Consumer<? super T> consumer) { T v = value(); if (v != null) consumer.accept(v); }
    public Optional<T> asOptional() { return Optional.ofNullable(value()); }
    public T orElse(T other) { T v = value(); return v != null ? v : other; }
    @Override public boolean equals(Object o) { return o instanceof RegistryObject<?> r && r.name.equals(name) && r.registryKey == registryKey; }
    @Override public int hashCode() { return name.hashCode(); }
    @Override public String toString() { return name.toString(); }
}
