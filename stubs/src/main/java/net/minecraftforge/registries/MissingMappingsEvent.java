// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.registries.MissingMappingsEvent, as the mod uses it. Not the real class.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Names a saved world holds that no registry has any more; handlers ignore or remap them. */
public class MissingMappingsEvent extends net.minecraftforge.eventbus.api.Event {
    private final ResourceKey<? extends Registry<?>> key;
    private final List<Mapping<?>> mappings;

    /**
     * The registry argument is not kept in this stub, while Forge's event stores it alongside the
     * key and the mappings.
     */
    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> key, IForgeRegistry<?> registry, Collection<Mapping<?>> missed) {
        this.key = key;
        this.mappings = List.copyOf(missed);
    }
    public ResourceKey<? extends Registry<?>> getKey() { return key; }
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        if (!registryKey.location().equals(key.location())) return List.of();
        return mappings.stream().filter(m -> m.key.m_135827_().equals(namespace)).map(m -> (Mapping<T>) m).toList();
    }
    public List<Mapping<?>> getAllMappings(ResourceKey<? extends Registry<?>> registryKey) {
        return registryKey.location().equals(key.location()) ? mappings : List.of();
    }

    public enum Action { DEFAULT, IGNORE, WARN, FAIL, REMAP }

    public static class Mapping<T> {
        private final IForgeRegistry<T> registry;
        private final ResourceLocation key;
        private Action action = Action.DEFAULT;
        private T target;

        public Mapping(IForgeRegistry<T> registry, ResourceLocation key) { this.registry = registry; this.key = key; }
        public ResourceLocation getKey() { return key; }
        public IForgeRegistry<T> getRegistry() { return registry; }
        public Action getAction() { return action; }
        public T getTarget() { return target; }
        public void ignore() { action = Action.IGNORE; }
        public void warn() { action = Action.WARN; }
        public void fail() { action = Action.FAIL; }
        public void remap(T target) {
            if (registry.getKey(target) == null) throw new IllegalArgumentException("Can't remap " + key + " to an unregistered target");
            this.target = target;
            action = Action.REMAP;
        }
    }
}
