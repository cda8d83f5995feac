// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.registries.RegisterEvent, as the mod uses it. Not the real class.
package net.minecraftforge.registries;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Posted on the mod bus once per registry (RegistryManager order); registrations for other registries are ignored. */
public class RegisterEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final ForgeRegistry<?> forgeRegistry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, ForgeRegistry<?> forgeRegistry) {
        this.registryKey = registryKey;
        this.forgeRegistry = forgeRegistry;
    }
    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }
    @SuppressWarnings("unchecked")
    public <T> IForgeRegistry<T> getForgeRegistry() { return (IForgeRegistry<T>) forgeRegistry; }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (key.location().equals(registryKey.location())) ((ForgeRegistry<T>) forgeRegistry).register(name, valueSupplier.get());
    }
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (!key.location().equals(registryKey.location())) return;
        // The namespace is read once, when this method runs; Forge's helper reads the active
        // namespace at each String registration.
        String namespace = net.minecraftforge.fml.ModLoadingContext.get().getActiveNamespace();
        consumer.accept(new RegisterHelper<T>() {
            @Override public void register(String name, T value) { register(new ResourceLocation(namespace, name), value); }
            @Override public void register(ResourceLocation name, T value) { RegisterEvent.this.register(key, name, () -> value); }
            @Override public void register(ResourceKey<T> name, T value) { register(name.location(), value); }
        });
    }

    /**
     * All three methods are abstract here, so a lambda cannot implement this; in Forge only the
     * ResourceLocation one is abstract, the others being defaults.
     */
    public interface RegisterHelper<T> {
        void register(String name, T value);
        void register(ResourceLocation name, T value);
        void register(ResourceKey<T> key, T value);
    }
}
