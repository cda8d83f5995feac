// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.RegisterKeyMappingsEvent, as the mod uses it. Not the real class.
// Keeps the key mappings the mod registers.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;

public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    public final List<KeyMapping> mappings = new ArrayList<>();
    public void register(KeyMapping key) { mappings.add(key); }
}
