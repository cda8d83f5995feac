// Stand-in for the Palladium mod: its registries (Palladium keeps them in PalladiumCore's PalladiumRegistry), as the mod uses them. Not the real class.
package net.threetag.palladium.registry;

import java.util.Collection;
import java.util.Iterator;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

/**
 * A registry "palladium:NAME", kept as a Forge registry of RegistryManager under {@link #getRegistryKey()}: a
 * DeferredRegister created with that key fills it on the loader's RegisterEvent for the key.
 */
public class PalladiumRegistry<T> implements Iterable<T> {
    private final ResourceKey<Registry<T>> key;

    private PalladiumRegistry(ResourceKey<Registry<T>> key) { this.key = key; }

    public static <T> PalladiumRegistry<T> create(String name) {
        PalladiumRegistry<T> registry = new PalladiumRegistry<>(ResourceKey.m_135788_(new ResourceLocation("palladium", name)));
        registry.forge();
        return registry;
    }

    private ForgeRegistry<T> forge() { return RegistryManager.ACTIVE.getOrCreate(key); }

    public ResourceKey<Registry<T>> getRegistryKey() { return key; }

    public T register(ResourceLocation id, T value) {
        forge().register(id, value);
        return value;
    }

    public T get(ResourceLocation id) { return forge().getValue(id); }

    public ResourceLocation getKey(T value) { return forge().getKey(value); }

    public boolean containsKey(ResourceLocation id) { return forge().containsKey(id); }

    public Collection<T> getValues() { return forge().getValues(); }

    @Override public Iterator<T> iterator() { return getValues().iterator(); }
}
