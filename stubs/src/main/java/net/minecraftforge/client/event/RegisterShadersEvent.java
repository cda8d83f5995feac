// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.RegisterShadersEvent, as the mod uses it. Not the real class.
// Keeps the shaders the mod registers; each is "loaded" at once (nothing is compiled), so its callback runs.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;

public class RegisterShadersEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    private final ResourceProvider resourceProvider;
    public final Map<ShaderInstance, Consumer<ShaderInstance>> shaders = new LinkedHashMap<>();

    public RegisterShadersEvent(ResourceProvider resourceProvider) { this.resourceProvider = resourceProvider; }
    public ResourceProvider getResourceProvider() { return resourceProvider; }
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        shaders.put(shader, onLoaded);
        onLoaded.accept(shader);
    }
}
