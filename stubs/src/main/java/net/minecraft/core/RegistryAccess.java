// Stand-in for Minecraft 1.20.1: net.minecraft.core.RegistryAccess, as the mod uses it. Here every level and server shares the one set of registries in BuiltInRegistries. Not the real class.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    /** The shared registries (what a server's and a level's registryAccess() return here). */
    RegistryAccess BUILTIN = new RegistryAccess() {};
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) { return BuiltInRegistries.registry(key); }
    default <E> HolderLookup<E> m_255025_(ResourceKey<? extends Registry<? extends E>> key) { return this.<E>m_175515_(key).m_255303_(); }
}
