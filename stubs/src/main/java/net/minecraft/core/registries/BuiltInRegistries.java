// Stand-in for Minecraft 1.20.1: net.minecraft.core.registries.BuiltInRegistries, as the mod uses it. Not the real class.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BuiltInRegistries {
    private static final Map<ResourceLocation, MappedRegistry<?>> ALL = new ConcurrentHashMap<>();
    /** The registry for a registry key, made empty on first use; DeferredRegister/RegisterEvent fill it. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key.m_135782_(), k -> new MappedRegistry<>((ResourceKey) key));
    }
    public static final Registry<net.minecraft.world.entity.EntityType<?>> f_256780_ = registry(Registries.f_256939_);
}
